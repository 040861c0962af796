/*
 * Tells DiffUtil how an old and a new list of HomeFragment.HomeItem rows relate, so that a
 * RecyclerView adapter rebinds only the rows that changed. DiffUtil first asks for both sizes. It
 * then calls areItemsTheSame to pair old rows with new ones, and calls areContentsTheSame on each
 * pair to decide whether that row must be redrawn.
 */
package app.explore.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment;

import java.util.List;
import java.util.Objects;

/**
 * Diffs two home or explore row lists: a row is the same row when type and title match, and
 * unchanged when subtitle, badge text, selection and image URLs match too.
 */
public class ItemDiffCallback extends DiffUtil.Callback {

    private final List<? extends HomeFragment.HomeItem> newList;
    private final List<? extends HomeFragment.HomeItem> oldList;

    /**
     * The new list comes first and the old list second. Swapping the arguments would reverse every
     * insert and removal that DiffUtil reports.
     */
    public ItemDiffCallback(List<? extends HomeFragment.HomeItem> newList, List<? extends HomeFragment.HomeItem> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        HomeFragment.HomeItem oldItem = oldList.get(oldItemPosition);
        HomeFragment.HomeItem newItem = newList.get(newItemPosition);
        return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        HomeFragment.HomeItem oldItem = oldList.get(oldItemPosition);
        HomeFragment.HomeItem newItem = newList.get(newItemPosition);
        // Identity is checked again first, so two rows whose type or title differ never count as
        // unchanged. Every field is compared with Objects.equals, so two null values count as
        // equal.
        return areItemsTheSame(oldItemPosition, newItemPosition)
                && Objects.equals(oldItem.subtitle, newItem.subtitle)
                && Objects.equals(oldItem.badgeText, newItem.badgeText)
                && oldItem.selected == newItem.selected
                && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }
}
