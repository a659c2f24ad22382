package com.twitter.sdk.android.tweetui;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Twitter Kit (not served): a timeline that the adapter loads from the Twitter API
 * stand-in. The API's base URL is the system property twitter.api.url; every request carries
 * the consumer key and secret that Twitter was initialised with.
 */
public abstract class Timeline {
    public static final String API_URL_PROPERTY = "twitter.api.url";

    /** The request's path and query under the API's /1.1/. */
    abstract String request();

    /** Asks the API for the timeline's tweets; throws TwitterException when that fails. */
    List<Tweet> load() {
        // One request returns the whole timeline; the kit's Timeline is an interface whose next
        // and previous calls page by since and max ids.
        TwitterAuthConfig auth = Twitter.getAuthConfig();
        String url = System.getProperty(API_URL_PROPERTY, "http://localhost:18083") + "/1.1/" + request();
        Twitter.log(Log.DEBUG, "GET " + url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // The keys go as plain headers; the kit authorises requests with OAuth tokens instead.
            connection.setRequestProperty("X-Consumer-Key", auth.getConsumerKey());
            connection.setRequestProperty("X-Consumer-Secret", auth.getConsumerSecret());
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    return Arrays.asList(new Gson().fromJson(reader, Tweet[].class));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JsonParseException ex) {
            Twitter.log(Log.ERROR, "GET " + url + " failed: " + ex);
            throw new TwitterException("The timeline can't be loaded", ex);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
