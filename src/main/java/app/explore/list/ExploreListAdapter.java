/*
 * Feeds a RecyclerView from a list of ExploreItem values and sorts each item by its type string
 * into a bare header, a group title, a search box, or a regular row with a title, a badge and a
 * thumbnail. getItemViewType maps the type string to a numeric code. onCreateViewHolder inflates
 * and pre-styles a holder for that code, and onBindViewHolder repeats the same string test to cast
 * that holder and fill it, so all three must agree. The constructor's list is kept by reference
 * and shared by setItems, refreshItem, getItems and getItem. Colors come from the context's
 * themeManager, and thumbnails load through Fresco at a fixed decode bound.
 */
package app.explore.list;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.ExploreFragment.ExploreItem;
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

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * This is the same list object the constructor received, and setItems clears and refills it in
     * place, so any caller holding that reference sees each replacement.
     */
    public List<ExploreItem> items;
    /**
     * Layout for regular rows; it must contain every id that ItemViewHolder looks up, or binding
     * those rows meets null views.
     */
    public int layoutId;
    public ExploreFragment fragment;
    public ResizeOptions thumbSize;
    public int textSize;

    /**
     * Works out the sizing once instead of on every bind. The thumbnail bound is 150 dp run
     * through DimensionUtils.dpToPx and used for both width and height. Title size starts at 13,
     * and on a tablet it becomes (int)(13 * 1.2f) = (int)15.6 = 15; the value is later applied as
     * dip.
     */
    public ExploreListAdapter(ApplicationContext context, ExploreFragment fragment, List<ExploreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.fragment = fragment;

        int thumbSizePx = DimensionUtils.dpToPx(context, 150f);
        this.thumbSize = new ResizeOptions(thumbSizePx, thumbSizePx);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int)(textSize * 1.2f);
        }
    }

    /**
     * Rebinds only the row holding this item, found by indexOf and so by the item's equals. A null
     * list, a null item, or an item that is not in the list does nothing. The item is sent as the
     * payload, but only the two-argument onBindViewHolder is overridden, so RecyclerView's default
     * path does a full rebind.
     */
    public void refreshItem(ExploreItem item) {
        if (items != null && item != null) {
            int i = items.indexOf(item);
            if (i >= 0) {
                this.notifyItemChanged(i, item);
            }
        }
    }

    /**
     * The diff is computed from newList and the current contents, in that argument order. It is
     * dispatched to the adapter before the held list is cleared and refilled, and the list object
     * itself stays the same.
     */
    public void setItems(List<ExploreItem> newList) {
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new ItemDiffCallback(newList, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newList);
    }

    public List<ExploreItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * The codes are "_HEADER" 0, "_GROUP" 2, "_SEARCH" 3, and 1 for anything else, null type
     * included. A new row kind needs a code here, a branch in onCreateViewHolder and a matching
     * branch in onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        ExploreItem item = items.get(position);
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
        // The same string test as getItemViewType, so each cast below meets the holder class that
        // onCreateViewHolder built for this position.
        ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // headers have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);

        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

            // The clear icon sits on the reading-direction end: left for right-to-left layouts,
            // right otherwise.
            if (context.isRtl()) {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchViewHolder.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Set on every bind, which replaces the listener left on a recycled holder. The search
            // key hides the soft keyboard and returns true to mark the action handled, while any
            // other action returns false.
            searchViewHolder.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchViewHolder.searchEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            searchViewHolder.searchEdit.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {

                }
            });
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.titleView.setText(item.title);
            // The dark flag is read at bind time, so a rebound row follows the current theme.
            if (context.themeManager.isDarkTheme()) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_title));
            }

            // Uses the size fixed in the constructor. Tablets also get bold titles.
            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // With no badge text the badge is hidden; otherwise it shows the item's text.
            if (item.badgeText == null) {
                itemViewHolder.badge.hide(false);
            } else {
                itemViewHolder.badge.setBadgeText(item.badgeText);
            }

            // Selection decides the badge last. A selected row shows the check mark, and an
            // unselected row keeps the badgeText set above.
            if (item.selected) {
                itemViewHolder.badge.setBadgeText("√");
                itemViewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background_selected));
            } else {
                itemViewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background));
            }

            List<ImageRequest> imageRequests = new ArrayList<>();
            // Each URL becomes a non-progressive request decoded within thumbSize. A URL whose
            // request fails to build is logged and skipped: three URLs with the second failing
            // give two requests, which are tried in order.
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

            ImageRequest[] imageRequestArrays = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
            // When no request was built, the thumb drops its earlier controller and shows its
            // placeholder. Otherwise the old controller is handed over for reuse, and the first
            // request that can be served is shown.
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

        // Header rows inflate a fixed layout and bind nothing.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.visitas.virtuales.visita.virtual.R.layout.home_list_header_footer, parent, false);
            viewHolder = new HeaderViewHolder(view);

        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.visitas.virtuales.visita.virtual.R.layout.explore_home_list_group, parent, false);
            // The accent color goes on the group tag only when the holder is created, so an
            // existing holder keeps its accent across rebinds.
            view.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title_tag).setBackgroundColor(context.themeManager.getAccentColor());
            viewHolder = new GroupViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.visitas.virtuales.visita.virtual.R.layout.explore_home_list_search, parent, false);
            viewHolder = new SearchViewHolder(view);
        } else {

            // Regular rows use layoutId. The themeManager badge colors set here come after the
            // ones set in ItemViewHolder's constructor, so these are the colors a new row starts
            // with.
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
     * Bounds are left to List.get: a position outside 0..size-1 throws.
     */
    public ExploreItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Looks up the regular-row views once per holder and builds a badge bound to thumbWrap, so the
     * badge sits on the thumbnail's wrapper. The badge colors go to the builder, are then set
     * again on the badge, and are finally overridden in onCreateViewHolder.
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
            cardView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.card_view);
            itemRoot = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_root);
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
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_bg_color));
        }
    }

    /**
     * Keeps only the group title; the accent tag is styled in onCreateViewHolder.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title);
        }
    }

    /**
     * Nothing is bound into a header, so it keeps no view references.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the search field, whose listeners and clear-icon side are set during bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEdit;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEdit = itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.search_edittext);
        }
    }
}
