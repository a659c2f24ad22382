/*
 * A BroadcastReceiver that forwards every intent it receives, unfiltered, to the listener given at
 * construction. Which actions arrive depends on the filter it is registered with.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast that a feed sync has ended (appContext.downloadAction) and hands it on
 * to the list that registered it.
 */
public class ForumTopicListFragment extends BroadcastReceiver {
    private final ListInteractionListener listener;

    public ForumTopicListFragment(ListInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcast(intent);
    }
}
