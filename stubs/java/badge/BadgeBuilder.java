// Small stand-in for the unavailable badge view library, written from its callers (HomeListAdapter, ExploreListAdapter).
package badge;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

/** Collects a badge's look, then binds a Badge over a target view. */
public class BadgeBuilder {
    private final Context context;
    private int paddingPx;
    private float textSize = 11;
    private int textSizeUnit = TypedValue.COMPLEX_UNIT_DIP;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.RED;
    private boolean showShadow = true;
    private int offsetXPx;
    private int offsetYPx;

    public BadgeBuilder(Context context) {
        this.context = context;
        this.paddingPx = toPx(5, true);
    }

    private int toPx(float value, boolean isDp) {
        return isDp ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics())) : Math.round(value);
    }

    /** Padding around the text, in dp when isDp, else in px. */
    public BadgeBuilder setBadgePadding(float padding, boolean isDp) {
        paddingPx = toPx(padding, isDp);
        return this;
    }

    /** Text size, in dp when isDp, else in px. */
    public BadgeBuilder setBadgeTextSize(float size, boolean isDp) {
        textSize = size;
        textSizeUnit = isDp ? TypedValue.COMPLEX_UNIT_DIP : TypedValue.COMPLEX_UNIT_PX;
        return this;
    }

    public BadgeBuilder setBadgeTextColor(int color) {
        textColor = color;
        return this;
    }

    public BadgeBuilder setBadgeBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public BadgeBuilder setShowShadow(boolean show) {
        showShadow = show;
        return this;
    }

    /** Distance of the badge from the target's top end corner, in dp when isDp, else in px. */
    public BadgeBuilder setGravityOffset(float x, float y, boolean isDp) {
        offsetXPx = toPx(x, isDp);
        offsetYPx = toPx(y, isDp);
        return this;
    }

    /** Puts a hidden badge over the target's top end corner; setBadgeText shows it. */
    public Badge bindTarget(View target) {
        Badge badge = new Badge(context, paddingPx, textSize, textSizeUnit,
                showShadow ? toPx(2, true) : 0, offsetXPx, offsetYPx);
        badge.setBadgeTextColor(textColor);
        badge.setBadgeBackgroundColor(backgroundColor);
        badge.attach(target);
        return badge;
    }
}
