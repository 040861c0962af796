/*
 * Swaps an end drawable of the field for a clear icon whenever it holds text, and empties the
 * field when a touch lifts over that icon. A text watcher calls updateIcon after every edit, and
 * the setter for the icon's side calls it too, so the icon always matches the current text.
 * updateIcon and onTouchEvent both use isIconShown, so the icon can only be touched while it is
 * shown. A touch that lifts on the icon clears the text and then notifies the listener.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/** EditText showing a clear icon while it holds text; touching the icon empties it. */
public class ClearableEditText extends AppCompatEditText {

    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;
    private Drawable clearIcon;
    /**
     * Left, top, right and bottom drawables as they were at construction. Each update rebuilds all
     * four slots from these, so the icon-free side gets its own drawable back.
     */
    private Drawable[] original;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        original = getCompoundDrawables();
        // mutate() gives this view its own drawable state, so changes made here do not reach other
        // drawables loaded from the same resource.
        clearIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel).mutate();
        // 24dp in pixels, so 48 px at a density of 2.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        clearIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateIcon();
            }
        });
        updateIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private boolean isIconShown() {
        return getText() != null && getText().length() > 0;
    }

    private void updateIcon() {
        Drawable icon = isIconShown() ? clearIcon : null;
        if (location == Location.LEFT) {
            // Only the chosen side's slot takes the icon. When there is no text, that slot falls
            // back to its original drawable.
            setCompoundDrawables(icon != null ? icon : original[0], original[1], original[2], original[3]);
        } else {
            setCompoundDrawables(original[0], original[1], icon != null ? icon : original[2], original[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isIconShown()) {
            // Hit zone is the icon width plus the drawable padding, measured in from the padded
            // edge. For example, width 300, paddingRight 16, icon 48 and padding 8 make x >= 228
            // count as the icon on the right.
            int iconWidth = clearIcon.getBounds().width() + getCompoundDrawablePadding();
            float x = event.getX();
            boolean onIcon = location == Location.LEFT
                    ? x <= getPaddingLeft() + iconWidth
                    : x >= getWidth() - getPaddingRight() - iconWidth;
            if (onIcon) {
                // Every event on the icon is consumed so the gesture reaches ACTION_UP. Only the
                // lift clears the text, and setText("") then hides the icon through the watcher.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
