// Small stand-in for the unavailable badge view library, written from its callers (HomeListAdapter, ExploreListAdapter).
package badge;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A short text on a rounded coloured background, shown over the top end corner of a target view. */
public class Badge {
    private final TextView view;
    private final GradientDrawable background = new GradientDrawable();
    private final int offsetXPx;
    private final int offsetYPx;

    Badge(Context context, int paddingPx, float textSize, int textSizeUnit, int elevationPx, int offsetXPx, int offsetYPx) {
        this.offsetXPx = offsetXPx;
        this.offsetYPx = offsetYPx;
        view = new TextView(context);
        view.setTextSize(textSizeUnit, textSize);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine();
        view.setIncludeFontPadding(false);
        // Keep some room at the sides so the rounded ends do not cut the text.
        int side = Math.max(paddingPx, Math.round(view.getTextSize() / 4));
        view.setPadding(side, paddingPx, side, paddingPx);
        int minSize = Math.round(view.getTextSize()) + 2 * paddingPx;
        view.setMinWidth(minSize);
        view.setMinHeight(minSize);
        // A radius beyond half the size gives a pill (or a circle for one character).
        background.setCornerRadius(10000f);
        view.setBackground(background);
        view.setElevation(elevationPx);
        view.setVisibility(View.GONE);
    }

    /** Wraps the target in a FrameLayout at its place in its parent and lays the badge over it. */
    void attach(View target) {
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            throw new IllegalArgumentException("The badge target must be a view inside a parent");
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeViewAt(index);

        FrameLayout wrapper = new FrameLayout(target.getContext());
        if (parent instanceof RelativeLayout) {
            // Sibling rules refer to the target's id.
            wrapper.setId(target.getId());
        }
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        wrapper.addView(target, new FrameLayout.LayoutParams(width, height));

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        badgeParams.topMargin = offsetYPx;
        badgeParams.setMarginEnd(offsetXPx);
        wrapper.addView(view, badgeParams);
        parent.addView(wrapper, index, params);
    }

    /** Shows the text over the target; null or empty text hides the badge. */
    public void setBadgeText(String text) {
        view.animate().cancel();
        if (text == null || text.isEmpty()) {
            view.setText("");
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    /** Hides the badge, fading it out when animate is true. */
    public void hide(boolean animate) {
        view.animate().cancel();
        if (animate && view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setBadgeTextColor(int color) {
        view.setTextColor(color);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        view.invalidate();
    }
}
