/*
 * Loads one forum module's statistics in the background and shows them as a list card, or shows an
 * empty view when there is nothing to show. onCreate keeps the application context and enables the
 * options menu. onActivityCreated reads the module id, hides both result views and starts
 * LoadStatisticsTask. The task shows the progress bar, loads the forum list on demand, then
 * fetches the statistics; on the UI thread it turns each non-null count into a KeyValue row of a
 * StatisticsListCard. The refresh menu item and a result with request code 111 start the task
 * again.
 */
package app.forum.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import api.ApiResponses;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.visitas.virtuales.visita.virtual.R;

import data.KeyValue;
import support.AsyncLoadTask;
import support.MenuIconTinter;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;
import model.ForumModule;
import model.ForumStatistics;
import util.ColorUtils;
import util.ErrorLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and shared with the inner task and card classes, which read moduleId, module,
 * appContext and the two result views directly.
 */
public class ForumStatisticsFragment extends Fragment {
    public long moduleId;
    public ForumModule module;

    // Api
    public LoadStatisticsTask task;

    // Ui
    public ApplicationContext appContext;
    /**
     * Holds whichever StatisticsListCard was shown last; a null getCard() on it marks the first
     * successful load.
     */
    public CardViewNative statisticsCard;
    public TextView emptyView;

    /**
     * appContext is already set here because onCreate runs first. Both result views are looked up
     * through the activity, not this fragment's view, and hidden so neither shows until a result
     * arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load from bundle
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        // The module must be resolvable here, because the background task reads module.forums; any
        // exception there is caught in doInBackground and ends in the empty view.
        module = appContext.forumManager.getForumModule(moduleId);

        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);

        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Load content
        task = new LoadStatisticsTask();
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 reloads without the status check that the refresh item applies, so it
        // can start a load while another is still running; other request codes are ignored.
        switch (requestCode) {
            case 111: {
                task = new LoadStatisticsTask();
                task.execute();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without setHasOptionsMenu, onCreateOptionsMenu is not called and the refresh item never
        // appears. The cast requires the app's Application object to be an ApplicationContext.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // Both branches set the same icon and differ only in tint, white or grey600, picked from
        // the contrast color of the ActionBar background. Any failure is logged so the menu still
        // inflates.
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // Tint the refresh icon to contrast with the ActionBar
            if (ColorUtils.getContrastColor(this.appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The layout is chosen by theme, and it is inflated with a null parent, so it is not
        // attached to the container here.
        if (appContext.themeManager.isDarkTheme()) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        }
        else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Refresh only starts a load when none exists or the last one has finished, so
            // repeated taps do not run loads in parallel.
            if (task == null || task.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
                task = new LoadStatisticsTask();
                task.execute();
            }
        }

        // The super result is returned, so this method never reports the item as consumed itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    /**
     * Makes the bar visible at once; if there is no view yet, the resulting exception is logged
     * instead of thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out first; ProgressFadeListener hides it once the fade ends.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                final ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressFadeListener(pb));
                pb.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class ProgressFadeListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A view animation does not change visibility, so without this the bar would show
            // again at full opacity when the fade finishes.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Runs onPreExecute, then doInBackground, then onPostExecute; the result is null when the
     * background step threw.
     */
    public class LoadStatisticsTask extends AsyncLoadTask<Void, Void, ApiResponses.ApiResult<ForumStatistics>> {

        @Override
        public ApiResponses.ApiResult<ForumStatistics> doInBackground(Void... params) {
            try {
                // The forum list is loaded first only when the module has none yet, so the
                // statistics request runs after it.
                if (module.forums == null) {
                    // Load forum on demand
                    appContext.forumManager.loadForumList(moduleId);
                }

                return appContext.forumManager.getForumStatistics(moduleId);
            } catch (Exception ex) {
                // Returning null sends onPostExecute to its failure branch, which shows the empty
                // view but no toast.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponses.ApiResult<ForumStatistics> result) {
            // The fragment can be detached while loading, and getString, getActivity and the views
            // need it to be attached, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // A result is used only when it is non-null, marked successful and carries data;
            // anything else goes to the failure branch.
            if (result != null && result.success && result.data != null) {

                // A default DecimalFormat uses the default locale with grouping, so in an English
                // locale 1234567 becomes "1,234,567".
                DecimalFormat formatter = new DecimalFormat();
                List<KeyValue> statistics = new ArrayList<KeyValue>();

                // Each count becomes a row only when it is non-null, always in the order threads,
                // posts, members, active, online, guests. If only totalPosts and guestOnline are
                // set, the card has two rows in that order.
                if (result.data.totalThreads != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.total_threads);
                    keyValue.value = formatter.format(result.data.totalThreads);
                    statistics.add(keyValue);
                }

                if (result.data.totalPosts != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.total_posts);
                    keyValue.value = formatter.format(result.data.totalPosts);
                    statistics.add(keyValue);
                }

                if (result.data.totalMembers != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.total_members);
                    keyValue.value = formatter.format(result.data.totalMembers);
                    statistics.add(keyValue);
                }

                if (result.data.activeMembers != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.active_members);
                    keyValue.value = formatter.format(result.data.activeMembers);
                    statistics.add(keyValue);
                }

                if (result.data.totalOnline != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.total_online);
                    keyValue.value = formatter.format(result.data.totalOnline);
                    statistics.add(keyValue);
                }

                if (result.data.guestOnline != null) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = getString(R.string.guest_online);
                    keyValue.value = formatter.format(result.data.guestOnline);
                    statistics.add(keyValue);
                }

                // A successful response with every count null still ends in the empty view, but
                // shows no toast.
                if (statistics.size() > 0) {
                    StatisticsListCard card = new StatisticsListCard(appContext);
                    card.setStatistics(statistics);

                    // The first load sets the card. Later loads, from refresh or request code 111,
                    // pass the new card to replaceCard instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // Only a non-empty server message is toasted; a null result gives no toast.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // Every attached completion path reaches this, so the progress bar fades out after
            // success, empty data or failure.
            hideProgress();
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * setStatistics must be called before the card is shown, because init builds the rows from the
     * statistics list.
     */
    public class StatisticsListCard extends CardWithList {
        public List<KeyValue> statistics;
        public List<ListObject> rows;

        public StatisticsListCard(Context context) {
            super(context);
        }

        public void setStatistics(List<KeyValue> statistics) {
            this.statistics = statistics;

            // init() builds the header, the card and the children through the init* overrides
            // below, so the list must already be set here.
            init();
        }

        public class StatisticsHeaderCard extends CardHeader {

            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(android.view.ViewGroup parent, View view) {
                // Header setup does nothing without an inflated header view; the icon and the
                // title are each updated only when their view exists in the layout.
                if (view == null) return;

                // If icon url exist then show it
                SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (imageView != null) {
                    // An empty or null icon URL hides the icon view instead of starting an image
                    // request.
                    if (TextUtils.isEmpty(iconUrl)) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        try {
                            // Passing the old controller lets Fresco reuse it when the header is
                            // bound again; load errors are logged, not thrown.
                            imageView.setController(
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }

                TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // mTitle holds the text passed to setTitle in initCardHeader; its color
                    // follows the current theme.
                    title.setText(mTitle);

                    if (appContext.themeManager.isDarkTheme()) {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Holds one row's label, icon and full value; the value may be shortened on screen, but
         * the click toast shows it whole.
         */
        public class StatisticsRow extends CardWithList.DefaultListObject {
            public String label;
            public int iconRes;
            public String value;

            public StatisticsRow(Card parentCard) {
                super(parentCard);

                // The click listener is attached at construction, so every row built in
                // initChildren is clickable.
                initClickListener();
            }

            public final void initClickListener() {
                // Show the full value on click
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // The clicked object is always a StatisticsRow, because initChildren builds only
                        // those.
                        StatisticsRow row = (StatisticsRow) object;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Both layouts must contain row_label, row_value and icon, because setupChildView looks
         * these up without null checks.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(this.getContext());
            header.setTitle(getString(R.string.statistics));

            return header;
        }

        /**
         * The rows list is rebuilt on each call, one StatisticsRow per KeyValue in order, all with
         * the same icon.
         */
        @Override
        public List<ListObject> initChildren() {
            rows = new ArrayList<ListObject>();

            for (KeyValue entry : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = entry.key;
                row.value = entry.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int position, ListObject object,
                      View convertView, android.view.ViewGroup parent) {

            TextView row_label = convertView.findViewById(R.id.row_label);
            TextView row_value = convertView.findViewById(R.id.row_value);
            ImageView imageView = convertView.findViewById(R.id.icon);
            StatisticsRow row = (StatisticsRow) object;
            row_label.setText(row.label);
            // Values longer than 20 characters show their first 19 plus "...". A 25-character
            // value appears as 22 characters; a value of exactly 20 characters is shown whole.
            if (row.value.length() > 20)
                row_value.setText(row.value.substring(0, 19) + "...");
            else
                row_value.setText(row.value);

            imageView.setImageResource(row.iconRes);
            // The icon takes the value's text color, so it follows the light or dark item layout
            // without separate tint resources.
            imageView.setColorFilter(row_value.getCurrentTextColor());
            return convertView;
        }
    }

}
