/*
 * Shows home_items.json as a themed vertical list and filters it by title through search. The full
 * rows live in allItems, read once per fragment instance. The adapter always gets a new list
 * holding the same row objects, so filtering never changes allItems and a row's selected flag
 * survives a search. The static helpers here are shared with ExploreFragment: setupList styles a
 * RecyclerView, setOnItemTapListener turns clicks into adapter positions, and readItems builds
 * rows of any HomeItem subclass from raw JSON.
 */
package com.appyet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.context.RawResources;
import com.visitas.virtuales.visita.virtual.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.explore.list.HomeListAdapter;
import util.ErrorLogger;

/**
 * The home tab: the rows of res/raw/home_items.json, searchable by title; tapping an item row
 * selects or unselects it.
 */
public class HomeFragment extends Fragment {

    /** One row; type "_HEADER", "_SEARCH", "_GROUP" or anything else for an item. */
    public static class HomeItem {
        public String type, title, subtitle, badgeText;
        /**
         * Flipped by the tap listeners; it starts false for every row read.
         */
        public boolean selected;
        public List<String> imageUrls;
    }

    /** Called with the adapter position of a tapped item row. */
    interface ItemTapListener {
        void onItemTap(int position);
    }

    private ApplicationContext appContext;
    /**
     * Kept across onViewCreated calls on the same fragment, so the JSON is parsed only while the
     * list is empty.
     */
    private final List<HomeItem> allItems = new ArrayList<>();
    private HomeListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        if (allItems.isEmpty()) {
            allItems.addAll(readItems(appContext, R.raw.home_items, HomeItem.class));
        }

        RecyclerView list = (RecyclerView) view.findViewById(R.id.home_list);
        setupList(appContext, list);
        // The copy lets search hand the adapter filtered lists while allItems stays whole.
        adapter = new HomeListAdapter(appContext, this, new ArrayList<>(allItems), R.layout.home_list_item, true, appContext.themeManager.isDarkTheme());
        list.setAdapter(adapter);
        setOnItemTapListener(list, new ItemTapListener() {
            @Override
            public void onItemTap(int position) {
                HomeItem item = adapter.getItem(position);
                item.selected = !item.selected;
                adapter.refreshItem(item);
            }
        });
    }

    /**
     * Shows the rows whose title holds the query (any case), below the header and search rows;
     * null shows every row.
     */
    public void search(String query) {
        // Before onViewCreated there is no adapter, so a search at that point is ignored.
        if (adapter == null) {
            return;
        }
        if (query == null) {
            adapter.setItems(new ArrayList<>(allItems));
            return;
        }
        // Locale.ROOT lowercases the same way whatever the device locale; for example "Park"
        // becomes "park" and matches the title "Central Park Tour".
        String needle = query.toLowerCase(Locale.ROOT);
        List<HomeItem> found = new ArrayList<>();
        for (HomeItem item : allItems) {
            // Header and search rows always stay. Every other row, groups included, needs a
            // non-null title holding the needle, so an empty query keeps all titled rows and drops
            // untitled ones.
            if ("_HEADER".equals(item.type) || "_SEARCH".equals(item.type)
                    || (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(needle))) {
                found.add(item);
            }
        }
        adapter.setItems(found);
    }

    /** Vertical list on the theme's background. */
    static void setupList(ApplicationContext appContext, RecyclerView list) {
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setBackgroundColor(list.getResources().getColor(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));
    }

    /** Calls listener with the adapter position of a tapped item row (view type 1). */
    static void setOnItemTapListener(final RecyclerView list, final ItemTapListener listener) {
        // A listener is added as each row view attaches and removed as it detaches, so a reused
        // view only answers taps while it is on screen.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull final View child) {
                // Rows of any other view type get no click listener.
                if (list.getChildViewHolder(child).getItemViewType() != 1) {
                    return;
                }
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is looked up at click time rather than at attach, because
                        // rows can move after the items change. NO_POSITION, as for a row being
                        // removed, is skipped.
                        int position = list.getChildAdapterPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemTap(position);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View child) {
                child.setOnClickListener(null);
            }
        });
    }

    /** Reads a shipped list of rows (JSON array of objects with the HomeItem fields). */
    static <T extends HomeItem> List<T> readItems(Context context, int rawResId, Class<T> type) {
        List<T> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(RawResources.readText(context, rawResId));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Reflection needs T to have an accessible no-argument constructor; without one,
                // the exception ends the read the same way a bad entry does.
                T item = type.getDeclaredConstructor().newInstance();
                item.type = json.optString("type", null);
                item.title = json.optString("title", null);
                item.subtitle = json.optString("subtitle", null);
                item.badgeText = json.optString("badgeText", null);
                // imageUrls stays null, not empty, when the key is missing or is not an array.
                JSONArray urls = json.optJSONArray("imageUrls");
                if (urls != null) {
                    item.imageUrls = new ArrayList<>();
                    for (int j = 0; j < urls.length(); j++) {
                        item.imageUrls.add(urls.getString(j));
                    }
                }
                items.add(item);
            }
        } catch (Exception ex) {
            // Errors are logged and the rows read so far are returned. A non-object at index 2
            // yields only rows 0 and 1, and an unreadable file yields an empty list.
            ErrorLogger.log(ex);
        }
        return items;
    }
}
