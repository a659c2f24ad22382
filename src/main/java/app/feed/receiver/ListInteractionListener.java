/*
 * A single-method callback; the receiver of the same package calls onBroadcast with each intent.
 */
package app.feed.receiver;

import android.content.Intent;

/**
 * A list that follows the feed sync: told of each broadcast that a sync has ended.
 */
public interface ListInteractionListener {
    void onBroadcast(Intent intent);
}
