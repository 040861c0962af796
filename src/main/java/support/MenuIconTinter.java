package support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/** Tints the icon of a menu item with a colour resource. */
public final class MenuIconTinter {

    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // Mutate so other users of the same drawable keep their colour.
        icon = icon.mutate();
        icon.setTint(ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
