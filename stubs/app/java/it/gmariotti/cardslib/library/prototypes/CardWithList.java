package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for cardslib's CardWithList (not served): a card whose header and rows the subclass
 * makes. init builds them; each row is the child layout filled by setupChildView, and a tap on a
 * row calls that row's listener.
 */
public abstract class CardWithList extends Card {
    private List<ListObject> children;

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener onItemClickListener;

        /**
         * Ignores parentCard; cardslib's DefaultListObject keeps it as the item's parent card.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }
    }

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    public abstract int getChildLayoutId();

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    public abstract void initCard();

    @Override
    public void addViews(ViewGroup parent) {
        super.addViews(parent);
        LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < children.size(); i++) {
            ListObject child = children.get(i);
            int position = i;
            View row = setupChildView(i, child, LayoutInflater.from(getContext()).inflate(getChildLayoutId(), list, false), list);
            if (child instanceof DefaultListObject && ((DefaultListObject) child).onItemClickListener != null)
                row.setOnClickListener(v -> ((DefaultListObject) child).onItemClickListener.onItemClick(list, v, position, child));
            list.addView(row);
        }
        parent.addView(list);
    }
}
