/*
 * Robolectric tests for the Home and Explore RecyclerView lists in MainActivity. Each test waits
 * for rows, taps or searches them, and idles the main looper so layout and animations finish. It
 * then reads back row texts, background colours and text colours. The static helpers find a shown
 * row by its text, and the colour checks compare against the app's colour resources and the theme
 * accent colour. Two tests build HomeListAdapter directly to check a view type and thumbnail
 * rebinding.
 */
package com.visitas.virtuales.visita.virtual;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.explore.list.HomeListAdapter;

public class HomeExploreTest extends AppTestCase {

    private static RecyclerView list(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Waits until the list has at least one child, so callers can look rows up at once.
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Lets the list lay out and finish its item animations. */
    private static void settle() {
        // Runs what the main looper has queued for the next two seconds of clock time, letting
        // taps and filtering lay out and animate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The shown row holding this text. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every shown text, revealing what the list held instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Taps the row holding this text and returns it as shown afterwards. */
    private static List<String> tap(RecyclerView list, String text) {
        // The row is found again after settling, since the tap may rebind or move the child that
        // holds this text.
        row(list, text).performClick();
        settle();
        return texts(row(list, text));
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static int background(View row, int id) {
        // The cast needs the view's background to be a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    private static int textColor(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    // Rows: header variants, group accent tag, search row, subtitle shown in the light footer colour, badge text
    @Test
    public void homeShowsEveryRowKind() {
        RecyclerView list = list(startMain(), R.id.home_list);
        // The live list's first child is a FrameLayout, while an adapter built with both flags
        // false makes a type 0 view that is no ViewGroup.
        assertTrue(list.getChildAt(0) instanceof FrameLayout);
        HomeListAdapter noTabBar = new HomeListAdapter(app, null, new ArrayList<>(), R.layout.home_list_item, false, false);
        assertFalse(noTabBar.onCreateViewHolder(list, 0).itemView instanceof ViewGroup);
        assertTrue(list.getChildAt(1).findViewById(R.id.search_edittext) instanceof ClearableEditText);
        // The group title tag takes the theme accent colour.
        assertEquals(app.themeManager.getAccentColor(), background(row(list, "Getting started"), R.id.group_title_tag));
        View welcome = row(list, "Welcome");
        // The badge text New comes first, then the title and the subtitle.
        assertEquals(asList("New", "Welcome", "What this app offers"), texts(welcome));
        assertEquals(color(R.color.theme_light_footer), textColor(welcome, R.id.home_item_subtitle));
        // A row without a badge shows only its title and subtitle.
        assertEquals(asList("Forum guide", "Browse forums, read and start topics"), texts(row(list, "Forum guide")));
    }

    // Thumbnails: a row bound again to an item without image URLs drops the earlier item's thumbnail
    @Test
    public void reboundRowDropsEarlierThumbnail() {
        RecyclerView list = list(startMain(), R.id.home_list);
        HomeItem pictured = new HomeItem(), plain = new HomeItem();
        // Only pictured has image URLs; plain has none.
        pictured.imageUrls = asList(server.url() + "thumb.png");
        HomeListAdapter adapter = new HomeListAdapter(app, null, asList(pictured, plain), R.layout.home_list_item, true, false);
        // One holder is bound to two items in turn, as when a recycled row is reused.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 1);
        SimpleDraweeView thumb = row.itemView.findViewById(R.id.home_item_thumb);
        adapter.onBindViewHolder(row, 0);
        assertNotNull(thumb.getController());
        adapter.onBindViewHolder(row, 1);
        // Binding plain clears the controller instead of keeping the thumbnail of pictured.
        assertNull(thumb.getController());
    }

    // refreshItem: a tapped row shows √ on the selected background; tapped again it shows its own badge or none
    @Test
    public void tappingHomeRowsTogglesTheCheckMark() {
        RecyclerView list = list(startMain(), R.id.home_list);
        // The first tap selects the row: its badge slot shows √ and its root takes the selected
        // colour.
        assertEquals("√", tap(list, "Welcome").get(0));
        assertEquals(color(R.color.home_item_background_selected), background(row(list, "Welcome"), R.id.home_item_root));
        // The second tap restores the item's own badge New and the normal background.
        assertEquals("New", tap(list, "Welcome").get(0));
        assertEquals(color(R.color.home_item_background), background(row(list, "Welcome"), R.id.home_item_root));
        assertEquals("√", tap(list, "Forum guide").get(0));
        // Forum guide has no badge, so after the second tap its first text is its title.
        assertEquals("Forum guide", tap(list, "Forum guide").get(0));
    }

    // Search row and setItems: IME search filters by the trimmed text, the clear icon brings every row back
    @Test
    public void homeSearchFiltersAndClearRestores() {
        RecyclerView list = list(startMain(), R.id.home_list);
        ClearableEditText edit = list.findViewById(R.id.search_edittext);
        // Leading and trailing spaces check that the query is trimmed before matching.
        edit.setText("  Guide ");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The search row keeps the untrimmed text, and Forum guide matches the trimmed query
        // without regard to case.
        assertEquals(asList("  Guide ", "Forum guide", "Browse forums, read and start topics"), texts(list));
        long now = SystemClock.uptimeMillis();
        // A down and an up two pixels from the right edge at y 5 hit the clear icon, which empties
        // the field and brings every row back.
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, edit.getWidth() - 2, 5, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, edit.getWidth() - 2, 5, 0));
        settle();
        // 10 items, the full unfiltered list including the search row.
        assertEquals(10, list.getAdapter().getItemCount());
        // The first child is the search row with empty text, followed by the first group and its
        // first item.
        assertEquals(asList("", "Getting started", "New", "Welcome", "What this app offers"), texts(list).subList(0, 5));
    }

    // Explore shows badge text on unselected rows; its search action only hides the keyboard
    @Test
    public void exploreShowsBadgesAndSearchOnlyHidesKeyboard() {
        MainActivity activity = startMain();
        tapTab(activity, "Explore");
        RecyclerView list = list(activity, R.id.explore_list);
        assertEquals(app.themeManager.getAccentColor(), background(row(list, "Topics"), R.id.group_title_tag));
        // Unselected rows show their badge text first, such as 12 for Travel; Photography has no
        // badge, so its title comes first.
        assertEquals("12", texts(row(list, "Travel")).get(0));
        assertEquals("Photography", texts(row(list, "Photography")).get(0));
        ClearableEditText edit = list.findViewById(R.id.search_edittext);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the search action has something to hide.
        imm.showSoftInput(edit, 0);
        edit.setText("museum");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The count stays at 9, so the search leaves the Explore rows unfiltered.
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals("Photography", texts(row(list, "Photography")).get(0));
        // Tapping still toggles the check mark after a search.
        assertEquals("√", tap(list, "Travel").get(0));
    }

    // Dark theme: Home group and item titles use theme_dark_title
    @Test
    public void darkThemeColoursHomeTitles() {
        // Set before startMain so the list is built in the dark theme.
        app.themeManager.getThemeSettings().DarkTheme = true;
        RecyclerView list = list(startMain(), R.id.home_list);
        assertEquals(color(R.color.theme_dark_title), textColor(row(list, "Getting started"), R.id.group_title));
        assertEquals(color(R.color.theme_dark_title), textColor(row(list, "Welcome"), R.id.home_item_title));
    }
}
