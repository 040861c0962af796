/*
 * Shows explore_items.json as a themed vertical list, using HomeFragment's static helpers to read
 * the rows, set up the list and catch taps. A tap on an item row flips that row's selected flag
 * and asks the adapter to redraw just that item.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import java.util.List;

import app.explore.list.ExploreListAdapter;

/**
 * The explore tab: the rows of res/raw/explore_items.json; tapping an item row selects or
 * unselects it.
 */
public class ExploreFragment extends Fragment {

    /**
     * Adds nothing to HomeItem; readItems builds rows of this class through its implicit
     * no-argument constructor.
     */
    public static class ExploreItem extends HomeFragment.HomeItem {
    }

    private ExploreListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        // The rows are read again each time the view is built, so selections do not survive a
        // rebuilt view.
        List<ExploreItem> items = HomeFragment.readItems(appContext, R.raw.explore_items, ExploreItem.class);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.explore_list);
        HomeFragment.setupList(appContext, list);
        adapter = new ExploreListAdapter(appContext, this, items, R.layout.home_list_item);
        list.setAdapter(adapter);
        HomeFragment.setOnItemTapListener(list, new HomeFragment.ItemTapListener() {
            @Override
            public void onItemTap(int position) {
                // The position comes from the tap listener at click time, so it matches the
                // adapter's current rows.
                ExploreItem item = adapter.getItem(position);
                item.selected = !item.selected;
                adapter.refreshItem(item);
            }
        });
    }
}
