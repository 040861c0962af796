// Small stand-in for the unavailable card library (cardslib): a card with a header and a list of rows, written from its callers.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardViewNative;

/** Card made of a header (initCardHeader) and one row per list object (initChildren), each row inflated from getChildLayoutId(). */
public abstract class CardWithList extends Card {

    private CardHeader header;
    private List<ListObject> listObjects = new ArrayList<>();
    private boolean built;

    public CardWithList(Context context) {
        super(context);
    }

    /** Layout id of one row. */
    public abstract int getChildLayoutId();

    /** Builds the header. */
    public abstract CardHeader initCardHeader();

    /** Builds the rows. */
    public abstract List<ListObject> initChildren();

    /** Setup hook, run before the header and rows are built. */
    public abstract void initCard();

    /** Fills the inflated row view of one list object and returns it. */
    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Rebuilds header and rows, then re-renders the card view showing this card, if any. */
    public void init() {
        build();
        CardViewNative view = getCardView();
        if (view != null) {
            view.refreshCard();
        }
    }

    private void build() {
        initCard();
        header = initCardHeader();
        List<ListObject> rows = initChildren();
        listObjects = rows != null ? rows : new ArrayList<ListObject>();
        built = true;
    }

    public CardHeader getCardHeader() {
        if (!built) {
            build();
        }
        return header;
    }

    public List<ListObject> getListObjects() {
        if (!built) {
            build();
        }
        return listObjects;
    }

    /** One row of the card. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** Called when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    /** Row belonging to a card, with an optional tap listener. */
    public static class DefaultListObject implements ListObject {
        private OnItemClickListener onItemClickListener;

        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.onItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }
    }
}
