// Small stand-in for the unavailable card library (cardslib): the vertical row list of a card, written from its callers.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/** Vertical list with one child per row of a CardWithList; a tap on a row goes to that row's listener. */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        this(context, null);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Replaces the children with the card's rows, each inflated from getChildLayoutId() and filled by setupChildView. */
    public void bind(CardWithList card) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<CardWithList.ListObject> rows = card.getListObjects();
        for (int i = 0; i < rows.size(); i++) {
            final int position = i;
            final CardWithList.ListObject row = rows.get(i);
            View convertView = inflater.inflate(card.getChildLayoutId(), this, false);
            final View view = card.setupChildView(position, row, convertView, this);
            addView(view);
            final CardWithList.OnItemClickListener listener = row.getOnItemClickListener();
            if (listener != null) {
                view.setOnClickListener(v -> listener.onItemClick(this, view, position, row));
            }
        }
    }
}
