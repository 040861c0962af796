// Small stand-in for the unavailable card library (cardslib): the card header base class, written from its callers.
package w9;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Card header: a layout to inflate, a title, and a hook binding the inflated view. */
public class d_2 {
    private final int layoutId;

    /** The header title. */
    public String f;

    /** The context is not kept: the card view inflates the header with its own. */
    public d_2(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Sets the title. */
    public void h(String title) {
        this.f = title;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /** Binds the inflated header view; subclasses fill it in. */
    public void m(ViewGroup parent, View view) {
    }
}
