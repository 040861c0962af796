package app.explore.list;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment.HomeItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import logging.ErrorLogger;
import util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeItem> items;
    public int layoutId;
    public int textSize;
    public e6.e_2 thumbSize;

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ub.a_2 badge;
        public RelativeLayout root;
        public TextView title;
        public SimpleDraweeView thumb;
        public LinearLayout thumbWrap;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.root = (RelativeLayout) itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_root);
            this.title = (TextView) itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_title);
            this.thumb = (SimpleDraweeView) itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(com.visitas.virtuales.visita.virtual.R.id.home_item_thumb_wrap);
            ub.a_2 build = new ub.e_2(itemView.getContext()).z(0.0f, true).h(17.0f, true).a(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_text_color)).d(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_bg_color)).g(false).f(0.0f, 0.0f, true).b(this.thumbWrap);
            this.badge = build;
            build.c("√");
            this.badge.a(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_text_color));
            this.badge.d(itemView.getContext().getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.explore_badge_bg_color));
        }
    }

    public HomeListAdapter(ApplicationContext context2, List<HomeItem> items2, int layout) {
        this.context = context2;
        this.items = items2;
        this.layoutId = layout;
        // The thumbnail is a square, 150 dp on each side, converted to pixels once for all rows.
        int thumbSizePx = DensityUtil.dpToPx(context2, 150.0f);
        this.thumbSize = new e6.e_2(thumbSizePx, thumbSizePx);
        this.textSize = 13;
        // Larger titles on tablets
        if (context2.getResources().getBoolean(R.bool.is_tablet)) {
            // Example: 13 * 1.2 = 15.6, truncated to 15 sp.
            this.textSize = (int) (1.2f * ((float) this.textSize));
        }
    }

    public void updateItem(HomeItem item) {
        int index;
        // Does nothing when there is no list, no item, or the item is not in the list (found by
        // equals). The item goes along as the change payload.
        if (!(this.items == null || item == null || (index = this.items.indexOf(item)) < 0)) {
            notifyItemChanged(index, item);
        }
    }

    public void setItems(List<HomeItem> items2) {
        // The diff must run before the list is cleared, because this.items is the old side of the
        // comparison. The adapter keeps and mutates the list it was given, so the caller's list
        // changes too.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(items2, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items2);
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    // 0 = header, 1 = regular item, 2 = group title
    @Override
    public int getItemViewType(int position) {
        HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        // A null or unrecognised type counts as a regular item (1). onBindViewHolder repeats these
        // checks, so its casts match the holder made for each type.
        if (item.type == null || !item.type.equals("_GROUP")) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeItem item = this.items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            // Header rows have no data to bind.
            return;
        }
        if (item.type != null && item.type.equals("_GROUP")) {
            ((GroupViewHolder) holder).title.setText(item.title);
            return;
        }
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.title.setText(item.title);
        if (this.context.themeManager.isDarkTheme()) {
            itemViewHolder.title.setTextColor(this.context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_dark_title));
        } else {
            itemViewHolder.title.setTextColor(this.context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.theme_light_title));
        }
        // Unit 1 is scaled pixels (sp), so the title follows the user's font scale.
        itemViewHolder.title.setTextSize(1, (float) this.textSize);
        if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
            // Style 1 is bold. It only applies on tablets.
            itemViewHolder.title.setTypeface(null, 1);
        }
        // Both branches set the badge and the background, so a recycled row never keeps the
        // selection state of the row it showed before.
        if (item.selected) {
            itemViewHolder.badge.c("√");
            itemViewHolder.root.setBackgroundColor(this.context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background_selected));
        } else {
            itemViewHolder.badge.e(false);
            itemViewHolder.root.setBackgroundColor(this.context.getResources().getColor(com.visitas.virtuales.visita.virtual.R.color.home_item_background));
        }
        List<ImageRequest> imageRequests = new ArrayList<>();
        if (item.imageUrls != null && item.imageUrls.size() > 0) {
            for (String imageUrl : item.imageUrls) {
                // A URL that fails while building its request is logged and skipped, so the other
                // images still load.
                try {
                    imageRequests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).C(false).I(this.thumbSize).build());
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
        ImageRequest[] requests = imageRequests.toArray(new ImageRequest[imageRequests.size()]);
        // With no usable URL the thumb is left as it was. Visibility 0 is VISIBLE.
        if (requests.length > 0) {
            itemViewHolder.thumb.setController(c5.c_2.g().C(requests, false).y(false).b(itemViewHolder.thumb.getController()).build());
            itemViewHolder.thumb.setVisibility(0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.visitas.virtuales.visita.virtual.R.layout.home_list_header_footer, parent, false));
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.visitas.virtuales.visita.virtual.R.layout.explore_home_list_group, parent, false);
            // The accent colour is applied only when the view is created, not on each bind.
            view.findViewById(com.visitas.virtuales.visita.virtual.R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getAccentColor());
            return new GroupViewHolder(view);
        } else {
            View view2 = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
            ItemViewHolder vh = new ItemViewHolder(view2);
            // Theme badge colours replace the resource colours that the holder constructor set.
            vh.badge.d(this.context.themeManager.getBadgeColor());
            vh.badge.a(this.context.themeManager.getBadgeTextColor());
            return vh;
        }
    }

    public HomeItem getItem(int position) {
        return this.items.get(position);
    }

    public List<HomeItem> getItems() {
        return this.items;
    }
}
