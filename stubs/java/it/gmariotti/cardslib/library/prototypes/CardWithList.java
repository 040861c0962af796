// Small stand-in for the unavailable card library (cardslib): a card with a header and a list of rows, written from its callers.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.view.CardViewNative;
import w9.a_2;
import w9.d_2;

/** Card made of a header (N) and one row per list object (O), each row inflated from E(). */
public abstract class CardWithList extends a_2 {

    private d_2 header;
    private List<ListObject> listObjects = new ArrayList<>();
    private boolean built;

    public CardWithList(Context context) {
        super(context);
    }

    /** Layout id of one row. */
    public abstract int E();

    /** Builds the header. */
    public abstract d_2 N();

    /** Builds the rows. */
    public abstract List<ListObject> O();

    /** Setup hook, run before the header and rows are built. */
    public abstract void M();

    /** Fills the inflated row view of one list object and returns it. */
    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Rebuilds header and rows, then re-renders the card view showing this card, if any. */
    public void L() {
        build();
        CardViewNative view = getCardView();
        if (view != null) {
            view.refreshCard();
        }
    }

    private void build() {
        M();
        header = N();
        List<ListObject> rows = O();
        listObjects = rows != null ? rows : new ArrayList<ListObject>();
        built = true;
    }

    public d_2 getCardHeader() {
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

        public DefaultListObject(a_2 parentCard) {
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
