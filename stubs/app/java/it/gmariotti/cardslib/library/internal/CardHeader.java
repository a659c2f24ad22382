package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for cardslib's CardHeader (not served): a title and an inner layout, which is
 * inflated when the card is shown and handed to setupInnerViewElements to fill.
 */
public class CardHeader {
    private final Context context;
    private final int innerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Empty here; cardslib's version writes mTitle into the header layout's title view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    View createView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
