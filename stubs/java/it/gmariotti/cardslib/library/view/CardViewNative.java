// Small stand-in for the unavailable card library (cardslib): the view showing a card, written from its callers.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Shows a card: its header on top, then its rows. */
public class CardViewNative extends FrameLayout {

    private Card card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewNative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        if (this.card != null && this.card != card && this.card.getCardView() == this) {
            this.card.setCardView(null);
        }
        this.card = card;
        if (card != null) {
            card.setCardView(this);
        }
        refreshCard();
    }

    /** Replaces the card shown and renders the new one. */
    public void replaceCard(Card card) {
        setCard(card);
    }

    /** Renders the current card again from its header and rows. */
    public void refreshCard() {
        removeAllViews();
        if (card == null) {
            return;
        }
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Any card that is not a CardWithList shows only an empty column in this stub, whereas the
        // cardslib card view also inflates the card's own inner layout.
        if (!(card instanceof CardWithList)) {
            return;
        }
        CardWithList listCard = (CardWithList) card;
        CardHeader header = listCard.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), column, false);
            column.addView(headerView);
            header.setupInnerViewElements(column, headerView);
        }
        LinearListView rows = new LinearListView(getContext());
        column.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rows.bind(listCard);
    }
}
