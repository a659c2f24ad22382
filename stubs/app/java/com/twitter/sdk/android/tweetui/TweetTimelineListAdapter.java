package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Twitter Kit (not served): a list adapter that loads its timeline's tweets (on
 * creation and on refresh) and shows each tweet's author and text in a row coloured by the view
 * style (its android:textColor and android:background).
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    /** Ascending, as obtainStyledAttributes needs. */
    private static final int[] STYLE_ATTRS = {android.R.attr.textColor, android.R.attr.background};
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tweet-timeline-loader");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Timeline timeline;
    private final int styleResId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<Tweet> tweets = Collections.emptyList();

    TweetTimelineListAdapter(Context context, Timeline timeline, int styleResId) {
        this.context = context;
        this.timeline = timeline;
        this.styleResId = styleResId;
        load(null);
    }

    /** Loads the timeline again; the callback hears the outcome on the main thread. */
    public void refresh(Callback<TimelineResult<Tweet>> callback) {
        load(callback);
    }

    private void load(Callback<TimelineResult<Tweet>> callback) {
        LOADER.execute(() -> {
            try {
                List<Tweet> loaded = timeline.load();
                mainHandler.post(() -> {
                    tweets = loaded;
                    notifyDataSetChanged();
                    if (callback != null)
                        callback.success(new Result<>(new TimelineResult<>(loaded)));
                });
            } catch (TwitterException ex) {
                if (callback != null)
                    mainHandler.post(() -> callback.failure(ex));
            }
        });
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        // Reading an item never loads more; the kit's adapter fetches the next older page when the
        // last position is read.
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews with the author's handle and the text; the kit's adapter draws
        // compact tweet views with avatar, media and actions.
        TextView row = convertView instanceof TextView ? (TextView) convertView : newRow();
        Tweet tweet = getItem(position);
        SpannableStringBuilder text = new SpannableStringBuilder("@" + tweet.screenName);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append('\n').append(tweet.text);
        row.setText(text);
        return row;
    }

    private TextView newRow() {
        TextView row = new TextView(context);
        // This reads android:textColor and android:background; the kit's tweet views take their
        // colours from its own tw__ style attributes instead.
        TypedArray style = context.obtainStyledAttributes(styleResId, STYLE_ATTRS);
        row.setTextColor(style.getColor(0, Color.BLACK));
        row.setBackgroundColor(style.getColor(1, Color.WHITE));
        style.recycle();
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline timeline;
        private int styleResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        /** The stand-in has no tweet actions (like, retweet), so it has nothing to report here. */
        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(context, timeline, styleResId);
        }
    }
}
