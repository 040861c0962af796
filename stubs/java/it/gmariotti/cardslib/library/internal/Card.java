// Small stand-in for the unavailable card library (cardslib): the card base class, written from its callers.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.view.CardViewNative;

/** Card model: knows its context and the card view that currently shows it. */
public class Card {
    private final Context context;
    private CardViewNative cardView;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }

    public CardViewNative getCardView() {
        return cardView;
    }

    public void setCardView(CardViewNative cardView) {
        this.cardView = cardView;
    }
}
