package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's Card (not served): a card with a header; subclasses add the rest of
 * its views. CardViewNative shows it.
 */
public class Card {
    private final Context context;
    protected CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Adds the card's views to parent: its header, when it has one.
     */
    public void addViews(ViewGroup parent) {
        // Draws only the header; cardslib's Card also draws its own inner content.
        if (header != null)
            parent.addView(header.createView(parent));
    }
}
