package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for cardslib's LinearListView (not served): the vertical list of a CardWithList's rows.
 */
public class LinearListView extends LinearLayout {
    /**
     * Rows are added to it directly; cardslib's LinearListView builds them from an adapter.
     */
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
