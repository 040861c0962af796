/*
 * Feeds a RecyclerView from a list of HomeItem values and sorts each item by its type string into
 * a header, a group title, a search box, or a regular row with a title, a subtitle, a badge and a
 * thumbnail. getItemViewType turns the type into a numeric code, onCreateViewHolder builds a
 * holder for that code, and onBindViewHolder repeats the string test to cast and fill it. Text
 * colors follow the isDark flag given at construction, and showTabBar picks the header layout. The
 * search box sends queries back through the fragment's search method. The item list is kept by
 * reference and refilled in place by setItems.
 */
package app.explore.list;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.visitas.virtuales.visita.virtual.R;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import util.ErrorLogger;
import badge.Badge;
import badge.BadgeBuilder;
import util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * Shared with whoever passed it to the constructor; setItems mutates this object rather than
     * swapping it.
     */
    public List<HomeItem> items;
    public int layoutId;
    /**
     * Read on every bind for title, subtitle and search text colors; nothing in this class changes
     * it after construction.
     */
    public boolean isDark;
    /**
     * Read only when a header holder is created, to choose between the two header layouts.
     */
    public boolean showTabBar;
    public HomeFragment fragment;
    public ResizeOptions thumbSize;
    /**
     * Starts at 13. On a tablet the constructor turns it into (int)(13 * 1.2f) = 15, and bind
     * applies it as dip.
     */
    public int textSize;

    /**
     * Computes the thumbnail bound once: 150 dp through DimensionUtils.dpToPx, used as both width
     * and height of the ResizeOptions.
     */
    public HomeListAdapter(ApplicationContext context, HomeFragment fragment, List<HomeItem> items, int layoutId, boolean showTabBar, boolean isDark) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.isDark = isDark;
        this.fragment = fragment;
        this.showTabBar = showTabBar;

        int thumbSizePx = DimensionUtils.dpToPx(context, 150f);
        this.thumbSize = new ResizeOptions(thumbSizePx, thumbSizePx);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int)(textSize * 1.2f);
        }
    }

    /**
     * Finds the row by indexOf, and so by equals, and rebinds it. A null list, a null item or an
     * absent item is ignored. The payload is ignored by the two-argument bind, so the whole row is
     * refilled.
     */
    public void refreshItem(HomeItem item) {
        if (items != null && item != null) {
            int i = items.indexOf(item);
            if (i >= 0) {
                this.notifyItemChanged(i, item);
            }
        }
    }

    /**
     * The diff between the current contents and newList is dispatched first. The held list is then
     * cleared and refilled from newList, keeping the same list object.
     */
    public void setItems(List<HomeItem> newList) {
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new ItemDiffCallback(newList, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newList);
    }

    @Override
    public int getItemCount() {
        // Null list is reported as zero rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Maps "_HEADER" to 0, "_GROUP" to 2 and "_SEARCH" to 3; every other type, including null, is
     * 1. onCreateViewHolder and onBindViewHolder depend on these exact pairings.
     */
    @Override
    public int getItemViewType(int position) {
        HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Repeats getItemViewType's string tests so each cast matches the holder made for this
        // position.
        HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // headers have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);
            // Group titles take the dark or light title color, set on every bind so recycled
            // holders follow isDark.
            if (isDark) {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_title));
            } else {
                groupViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

            // The clear icon is placed at the end of the reading direction: left under
            // right-to-left, right otherwise.
            if (context.isRtl()) {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Replaced on every bind. The search key sends the field's trimmed text to
            // fragment.search, hides the soft keyboard and returns true; for example "  art " is
            // sent as "art". Other actions return false and are left to default handling.
            searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        fragment.search(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            // Clearing the field calls fragment.search with null, not an empty string.
            searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    fragment.search(null);
                }
            });

            // The search text uses the same dark or light title color as the rows.
            if (isDark) {
                searchViewHolder.searchEdit.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_title));
            } else {
                searchViewHolder.searchEdit.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_title));
            }

        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.titleView.setText(item.title);
            // Title and subtitle colors are both chosen from isDark on each bind.
            if (isDark) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_footer));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_title));
                itemViewHolder.subtitleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_footer));
            }

            // Bold is only added on tablets and never cleared here.
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // TextUtils.isEmpty treats null and "" alike, and either hides the subtitle with GONE
            // so it takes no space. The else branch makes it visible again for a recycled row that
            // had hidden it.
            if (TextUtils.isEmpty(item.subtitle)) {
                itemViewHolder.subtitleView.setVisibility(View.GONE);
            } else {
                itemViewHolder.subtitleView.setVisibility(View.VISIBLE);
                itemViewHolder.subtitleView.setText(item.subtitle);
            }

            // A null badgeText hides the badge; any other value, even "", is shown.
            if (item.badgeText == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
            }

            // Selection state sets the badge last. A selected row shows the check mark, and an
            // unselected row keeps the badgeText applied just above.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background_selected));
            } else {
                itemViewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background));
            }

            List<ImageRequest> imageRequests = new ArrayList<>();
            // Every URL is parsed into a non-progressive request decoded within thumbSize. A
            // failure is logged and that URL is skipped: for URLs a, b, c with b failing, the
            // requests are a then c, and the first one available is shown.
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String imageUrl : item.imageUrls) {
                    try {
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(imageUrl))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(thumbSize)
                                .build();
                        imageRequests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            // The array handed to Fresco keeps the order of imageUrls.
            ImageRequest[] imageRequestArrays = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            // With no usable URL the thumb drops a recycled row's controller and shows its placeholder.
            if (imageRequestArrays.length > 0) {
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(imageRequestArrays, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumb.getController())
                        .build();
                itemViewHolder.thumb.setController(controller);
                itemViewHolder.thumb.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumb.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            int headerLayoutId;
            // showTabBar picks home_list_header_footer, and false picks
            // home_list_header_footer_notabbar.
            if (showTabBar) {
                headerLayoutId = com.visitas.virtuales.visita.virtual.R.layout.home_list_header_footer;
            } else {
                headerLayoutId = com.visitas.virtuales.visita.virtual.R.layout.home_list_header_footer_notabbar;
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(headerLayoutId, parent, false);
            viewHolder = new HeaderViewHolder(view);

        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.visitas.virtuales.visita.virtual.R.layout.explore_home_list_group, parent, false);
            // The accent tag is colored once, when the holder is created, and not on bind.
            view.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title_tag).setBackgroundColor(context.themeManager.getAccentColor());
            viewHolder = new GroupViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.visitas.virtuales.visita.virtual.R.layout.explore_home_list_search, parent, false);
            viewHolder = new SearchViewHolder(view);
        } else {

            // Regular rows inflate layoutId. The themeManager badge colors replace the
            // explore_badge colors that the ItemViewHolder builder applied.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            viewHolder = itemViewHolder;
        }

        return viewHolder;
    }

    /**
     * Relies on List.get for bounds, so an invalid position throws.
     */
    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy, so changes by the caller bypass the adapter's
     * notifications.
     */
    public List<HomeItem> getItems() {
        return this.items;
    }

    /**
     * Looks up every regular-row view once and binds a badge to thumbWrap. The badge gets its
     * colors only from the builder until onCreateViewHolder sets theme colors.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;
        public Badge badge;
        public MaterialCardView cardView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_root);
            cardView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.card_view);
            titleView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_title);
            subtitleView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_subtitle);
            thumb = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_thumb);
            thumbWrap = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_thumb_wrap);
            badge = new BadgeBuilder(itemView.getContext())
                    .setBadgePadding(0, true).setBadgeTextSize(17, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(this.thumbWrap);
        }
    }

    /**
     * Keeps the group title view, whose color is set on each bind.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title);
        }
    }

    /**
     * Headers bind nothing, so no view is kept.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the search field; its listeners and text color are set during bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEdit = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.search_edittext);
        }
    }
}
