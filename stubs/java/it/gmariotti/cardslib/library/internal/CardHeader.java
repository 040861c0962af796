// Small stand-in for the unavailable card library (cardslib): the card header base class, written from its callers.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Card header: a layout to inflate, a title, and a hook binding the inflated view. */
public class CardHeader {
    private final int layoutId;

    /** The header title. */
    public String mTitle;

    /** The context is not kept: the card view inflates the header with its own. */
    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getInnerLayout() {
        return layoutId;
    }

    /** Binds the inflated header view; subclasses fill it in. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
