/*
 * Shows a paged list of forum topics for one forum module, and in subscribed mode the subscribed
 * forums above them, chosen by the display mode passed in the fragment arguments.
 * onActivityCreated reads the arguments, builds the header spacer, the floating button, the
 * listeners and the loading footer, then starts a LoadTopicsTask. That task fetches page
 * currentPage + 1 off the UI thread and, back on the UI thread, turns the records into TopicItem
 * rows that it appends to a TopicListAdapter. Reaching the end of the list loads the next page;
 * pull-to-refresh, the refresh menu item and a successful new-topic result instead clear the
 * adapter, reset currentPage to -1 and hasMore to true, and load again from page 0. The scroll
 * listener and the task share loadTask, loadingMore, hasMore and currentPage, and headerCount
 * turns list positions into adapter positions.
 */
package app.forum.profile;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiResponses;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextTypes.DisplayMode;
import com.appyet.context.ContextTypes.ScreenType;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.visitas.virtuales.visita.virtual.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import model.TopicItem;
import model.TopicRecord;
import support.AsyncLoadTask;
import util.DateFormatter;
import util.DimensionUtils;
import util.ErrorLogger;

/**
 * Serves as its own search, pull-to-refresh and scroll-direction listener, so the SearchView, the
 * swipe layout and the observable list all call back into this instance.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Loading row at the bottom of the list; it is added during setup only while hasMore is true
	 * and removed once a load clears hasMore.
	 */
	private View footerView;
	/**
	 * The host activity, cast in onAttach; a tapped topic is passed to it instead of being opened
	 * here.
	 */
	private OnForumSelectedListener listener;
	private TextView emptyView;
	private ApplicationContext appContext;
	private ObservableListView listView;
	/**
	 * Created by the first successful load and kept in the fragment, so when the view is rebuilt
	 * onActivityCreated can attach the same rows again without reloading.
	 */
	private TopicListAdapter adapter;
	private MainActivity mainActivity;
	/**
	 * Set only when ARG_FORUM_ID is in the arguments; Browse loads and the new-topic screen use
	 * it.
	 */
	private String forumId;
	private String searchQuery;
	private String userName;
	private String userId;
	private MultiSwipeRefreshLayout swipeRefresh;
	private long moduleId;
	private model.ForumModule forum;
	private com.appyet.data.Module module;
	/**
	 * Created with the fragment, so it posts to the thread that built it; the delayed spinner
	 * reset in onRefresh() runs there.
	 */
	private final Handler handler = new Handler();
	public SearchView searchView;
	private FloatingActionButton newTopicButton;

	/**
	 * Stays null until onCreateOptionsMenu runs; search submit and the app bar search field both
	 * use it to collapse or expand the search view.
	 */
	private MenuItem searchMenuItem = null;

	/**
	 * Read from ARG_DISPLAY_MODE; picks which forumManager query a load runs and whether new-topic
	 * actions are offered (Browse only).
	 */
	private DisplayMode displayMode;

	private View headerView;
	/**
	 * Either 0 or 1. List positions count the header and adapter positions do not, so, for
	 * example, with a header list position 3 is adapter item 2.
	 */
	private int headerCount;

	/**
	 * Cleared when a page comes back shorter than pageSize, or after the single unpaged StartedBy
	 * or RepliedBy load. Once it is false the loading footer is removed and scrolling no longer
	 * triggers another load, until a reload from page 0 sets it again.
	 */
	private boolean hasMore = true;
	/**
	 * True from a load's onPreExecute until its onPostExecute, so the scroll listener cannot start
	 * a second load over one that is running.
	 */
	private boolean loadingMore = false;
	/**
	 * Index of the last page added to the adapter; -1 means none yet, so the next load asks for
	 * page 0. It only moves forward in onPostExecute, after a result that is not empty.
	 */
	private int currentPage = -1;
	/**
	 * A page that comes back with fewer records than this ends paging.
	 */
	private int pageSize = 20;
	private int offset = 0;
	/**
	 * The most recent load. Every path that starts a new one checks that this is null or FINISHED
	 * first, so at most one load started here runs at a time.
	 */
	private LoadTopicsTask loadTask;
	/**
	 * False until onCreateOptionsMenu sets it to whether the mode is Browse; the setup code and
	 * the scroll callbacks read it to show or hide the button.
	 */
	private boolean showFab = false;

	/**
	 * The host activity implements this; it gets the module, forum and topic ids of a tapped topic
	 * row.
	 */
	public interface OnForumSelectedListener {
		void onForumSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Reads the theme's actionBarSize attribute from the activity as pixels, or -1 when the theme
	 * gives no dimension; the header spacer and the swipe spinner offsets are built on it.
	 */
	public int getActionBarHeight() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		int[] abSzAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		// A TypedArray has to be handed back once its value is read, so it is recycled before
		// returning.
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * Return listview child at specified position, or null if it is not visible
	 */
	private View getListChildAt(int position) {
		try {
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				// The ListView only keeps child views for rows on screen, indexed from the first
				// visible one; for example, with first visible position 5, position 7 is child 2.
				final int childIndex = position - listView.getFirstVisiblePosition();
				return listView.getChildAt(childIndex);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}

	/**
	 * Returning false leaves typing to the SearchView's default handling; the list is not filtered
	 * as text is typed.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Search runs in ForumSearchActivity with the module id and the query rather than in this
	 * list; the action view is collapsed so the field is closed on return, and true marks the
	 * submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(intent);

		if (searchMenuItem != null) {
			if (searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
			}
		}

		return true;
	}

	/**
	 * Returning false lets the SearchView clear and iconify itself as usual.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Fades the progress bar out, and ProgressHideListener sets it to GONE when the animation
	 * ends. Nothing happens if the fragment's view is already gone, for example when a load
	 * finishes after the view was destroyed.
	 */
	private void fadeOutProgress() {
		try {
			if (this.getView() != null) {
				ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);

				Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Holds the bar so the end-of-animation callback can hide it; the fade only changes how the
	 * bar is drawn, and its visibility is set here.
	 */
	private class ProgressHideListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hide it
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
	 * Inflated without a parent, so the fragment manager attaches the view.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	/**
	 * Main setup, all in one try: an exception at any step, such as missing arguments, is logged
	 * and the steps after it are skipped. appContext must already be set by onCreate. Because
	 * loadTask and adapter are fields, a rebuilt view reuses them through the branch at the end
	 * instead of loading again.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Bundle args = getArguments();
			// get parameters from arguments
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");

			module = appContext.moduleManager.getModule(moduleId);
			forum = appContext.forumManager.getForumModule(moduleId);
			displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View view = getView();

			// Get views
			emptyView = (TextView) view.findViewById(R.id.empty);
			listView = (ObservableListView) view.findViewById(R.id.list);

			headerCount = 0;
			// Only these two hosts get an empty clickable spacer as a list header, so the first
			// row starts below the overlaid bars. Its height is the action bar height plus 4 dp,
			// or plus 54 dp in MainActivity, and because it is clickable a tap on it opens no row.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				// List header
				headerCount = 1;
				int addSize = 0;

				if (getActivity() instanceof MainActivity) {
					addSize = 50;
				}
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 4 + addSize)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			// FAB
			newTopicButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
			// The theme colour string is parsed here; if parsing fails the error is only logged
			// and the button keeps its default colours. The pressed colour is the normal one
			// darkened by 0.2.
			try {
				newTopicButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor));
				newTopicButton.setColorPressed(support.ColorMath.darken(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// Shown or hidden without animation. onCreateOptionsMenu sets showFab and the button
			// again once the menu exists.
			if (showFab) {
				newTopicButton.setVisibility(View.VISIBLE);
				newTopicButton.show(false);
			} else {
				newTopicButton.setVisibility(View.GONE);
				newTopicButton.hide(false);
			}

			newTopicButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Guests are sent to sign in first. Signed-in users open the new-topic screen
					// with request code 4, and onActivityResult reloads the list when that screen
					// returns RESULT_FIRST_USER.
					if (!forum.isSignedIn()) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(intent, 4);
					}
				}
			});

			// Both stay hidden until a load decides whether there are rows to show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			// A long press on a row builds the menu in onCreateContextMenu and handles the choice
			// in onContextItemSelected.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme())
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			else
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getItemAtPosition counts the header, but openForumItem and openTopicItem
					// index the adapter, so headerCount is subtracted before the call.
					TopicItem item = (TopicItem) parent.getItemAtPosition(position);
					if (item.type == TopicItem.ItemType.Forum) {
						ForumTopicFragment.this.openForumItem(position - headerCount);
					} else {
						// Open post
						ForumTopicFragment.this.openTopicItem(position - headerCount);
					}
				}
			});

			// handle load more
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last list entry, the footer included, is on screen. For
					// example, with a header, 20 rows and a footer, the total is 22, so first
					// visible 15 plus 7 visible reaches it.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
						// A load starts only if the previous one has FINISHED; while the first
						// load is still running, or if loadTask is null, scrolling starts nothing.
						if (!loadingMore && loadTask != null && loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
							// load old items
							loadTask = new LoadTopicsTask();
							loadTask.execute();
						}
					}
				}
			});

			// When the view is rebuilt after paging has ended, hasMore is false and no footer is
			// added.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				// Clickable like the header, so a tap on the footer opens no row.
				footerView.setClickable(true);
				listView.addFooterView(footerView);
			}

			// If the earlier load finished with rows, they are shown again; if it finished with no
			// adapter or no rows, the empty text is shown. If it is still running, nothing is done
			// here and its onPostExecute sets the views. If no load was ever started, the first
			// page is requested.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED && adapter != null) {
					if (adapter.getCount() > 0) {
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else if (loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
					listView.setAdapter(adapter);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}

	}

	/**
	 * The host must implement OnForumSelectedListener. The cast is checked outside any catch that
	 * logs, so attaching to another activity fails with a ClassCastException naming it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented the
		// callback interface. If not, it throws an exception
		try {
			listener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
		}
	}

	/**
	 * Subscribe or unsubscribe the topic
	 */
	private void toggleSubscribe(int listPosition) {
		// Takes a list position. The row's envelope icon is switched at once to the state the
		// toggle will produce, and the task gets the adapter position. If the row is off screen,
		// getListChildAt returns null, the exception is logged and no request is sent.
		try {
			TopicItem item = adapter.getItem(listPosition - headerCount);
			if (item.isSubscribed) {
				ImageView envelopeIcon = (ImageView) ForumTopicFragment.this.getListChildAt(listPosition).findViewById(R.id.subscribe_icon);
				envelopeIcon.setVisibility(View.GONE);
			} else {
				ImageView envelopeIcon = (ImageView) ForumTopicFragment.this.getListChildAt(listPosition).findViewById(R.id.subscribe_icon);
				envelopeIcon.setVisibility(View.VISIBLE);
			}

			// handle subscribe
			ToggleSubscribeTask task = new ToggleSubscribeTask(
					listPosition - headerCount);
			task.execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}
	
	/**
	 * Takes an adapter position and acts on topic rows only; it sends the title plus the URL from
	 * ApiResponses.getTopicUrl as plain text through a chooser.
	 */
	private void shareTopic(int adapterPosition) {
		try {
			TopicItem item = adapter.getItem(adapterPosition);
			if (item == null)
				return;

			if (item.type != TopicItem.ItemType.Topic)
				return;

			String url = ApiResponses.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);
			// Share the topic
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT, item.title);
			i.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error er) {
			ErrorLogger.logError(er);
		}
	}

	/**
	 * Called only for MainActivity hosts. It binds the SearchView to the host activity's
	 * searchable configuration, when the search service returns one, and routes submit and close
	 * back to this fragment.
	 */
	private void setupSearchView() {
		try {
			searchView.setTextAlignment(SearchView.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(SearchView.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * setHasOptionsMenu makes the fragment's menu callbacks run. appContext is set here because
	 * onActivityCreated and onCreateOptionsMenu depend on it, and mainActivity stays null for
	 * other hosts, which turns off toolbar hiding on scroll.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * Guests get no subscribe option. info.position is a list position, so the header count is
	 * taken off before the adapter is indexed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflate menu from xml
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			TopicItem item = adapter.getItem(info.position - headerCount);
			if (item.title != null)
				menu.setHeaderTitle(item.title);
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
			if (!forum.isSignedIn()) {
				subscribeMenuItem.setVisible(false);
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * The search item ends up hidden for a guest when the forum does not allow guest searching;
	 * otherwise it is shown only in MainActivity, where its SearchView is also set up. The
	 * new-topic item and the floating button both follow whether the mode is Browse.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			// Alter search bar based on settings
			int searchBarMode = appContext.settings.getSearchBarMode();
			if (searchBarMode == 1) {
				searchMenuItem.setVisible(true);
			}
			if (!forum.isSignedIn() && !forum.canGuestSearch()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewTopic = menu.findItem(R.id.menu_new_thread);

			if (displayMode == DisplayMode.Browse) {
				menuNewTopic.setVisible(true);
			} else {
				menuNewTopic.setVisible(false);
			}

			showFab = displayMode == DisplayMode.Browse;
			if (showFab) {
				newTopicButton.show(false);
			} else {
				newTopicButton.hide(false);
			}

			// White icons are used on dark action bars and grey600 icons otherwise.
			if (util.ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				support.MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
				menuNewTopic.setIcon(R.drawable.pencil_outline);
				support.MenuIconTinter.tint(appContext, menuNewTopic, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				support.MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				support.MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
				menuNewTopic.setIcon(R.drawable.pencil_outline);
				support.MenuIconTinter.tint(appContext, menuNewTopic, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				support.MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			// Subscribing is not offered in the options menu; it is only reached through a row's
			// context menu.
			MenuItem menuSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
			menuSubscribe.setVisible(false);

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Refresh is ignored while a load runs. In Subscribed mode the stored subscribed topics are
	 * cleared first, so the reload fetches them again. Setting currentPage to -1 makes the next
	 * load ask for page 0, and setting hasMore to true turns paging back on.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
				if (displayMode == DisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribedTopics(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				this.currentPage = -1;
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_thread) {
			// Before creating new thread, we need to sign in first
			if (!forum.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false while this fragment is not visible to the user, so the selection is left to
	 * another fragment. The subscribe toggle takes the list position and subtracts the header
	 * itself, while share is given an adapter position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					this.toggleSubscribe(info.position);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					this.shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {

					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

					return true;
				}

				return super.onContextItemSelected(item);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return super.onContextItemSelected(item);
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Keeps refresh enabled every time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * If the host has an app bar search field, tapping it expands the search action view; the
	 * field is shown only in search bar mode 2.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Add analytic
		appContext.analytics.trackScreen(ScreenType.FeedArticleView);

		TextView search_bar = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if (search_bar != null) {
			search_bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.settings.getSearchBarMode() == 2)
				search_bar.setVisibility(View.VISIBLE);
			else
				search_bar.setVisibility(View.GONE);
		}
		this.setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs before onActivityCreated. The spinner's start and end offsets are pushed down by the
	 * action bar height plus 50 dp so it appears below the overlaid bars, and both the list and
	 * the empty text are passed as swipeable children, so the pull works whichever one is showing.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Initialize the SwipeRefreshLayout
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light,
				android.R.color.holo_green_light);

		int swipeStartOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEndOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

		// Set top offset
		swipeStartOffset = swipeStartOffset + getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50);
		swipeEndOffset = swipeEndOffset + getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50);

		swipeRefresh.setProgressViewOffset(false, swipeStartOffset, swipeEndOffset);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme())
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		else
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
	}

	// Called when the list is pulled to refresh
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		// The spinner stops after one second whether or not a load starts. The reset matches the
		// refresh menu item and is skipped while a load is running.
		if (loadTask == null || loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			currentPage = -1;
			hasMore = true;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * Result code RESULT_FIRST_USER for request 4, the new-topic screen, clears the list and reloads
	 * it from page 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				currentPage = -1;
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
	}

	/**
	 * Open forum item
	 */
	private void openForumItem(int position) {
		try {
			// Opens the forum with "-1" as the selected forum id.
			TopicItem item = this.adapter.getItem(position);
			openForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Open topic item
	 */
	private void openTopicItem(int position) {
		try {
			// Only topic rows are opened. The item is stored in the shared forumState before the
			// listener is called, so the next screen can read it.
			TopicItem item = this.adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type == TopicItem.ItemType.Topic) {
				appContext.forumState.selectedTopic = item;
				this.listener.onForumSelected(moduleId, item.forumId, item.topicId);
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Open forum
	 * 
	 * 
	 * @param moduleId
	 * @param forumId
	 * @param selectedForumId
	 */
	public void openForum(Long moduleId, String forumId, String selectedForumId) {
		try {
			model.ForumModule forum = appContext.forumManager.getForumModule(moduleId);
			model.ForumItem forumItem = appContext.forumManager.getForum(moduleId, forumId);

			if (forumItem == null) {
				return;
			}

			// The forum's children are found by scanning the module's forum list for a parentId
			// equal to forumId, and sub-only forums skip the scan. A forum that is not sub-only
			// and has no children gets a topic list; otherwise it opens in ForumBrowseFragment.
			// For example, forum "12" with a child whose parentId is "12" opens the browse screen.
			boolean hasSubForums = false;
			if (!forumItem.isSubOnly) {
				for (model.ForumItem forumChild : forum.forums) {
					if (forumChild.parentId.equals(forumId)) {
						hasSubForums = true;
						break;
					}
				}
			}

			if ((!forumItem.isSubOnly && !hasSubForums) || selectedForumId == forumId) {
				Fragment fragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
				fragment.setArguments(args);

				// Both screens replace a frame in the parent fragment's child fragment manager and
				// go on its back stack, so Back returns to this list; a parent fragment is
				// required.
				FragmentTransaction ft = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			} else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				fragment.setArguments(args);

				FragmentTransaction ft = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Paired with fadeOutProgress. Only a load into an empty list or a subscribe toggle shows the
	 * bar.
	 */
	private void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Loads one page. topTopics and annTopics are filled only for page 0 in Browse mode, forums
	 * only for page 0 in Subscribed mode, and succeeded and errorMessage only by the StartedBy and
	 * RepliedBy results.
	 */
	private class LoadTopicsTask extends AsyncLoadTask<Void, Void, Boolean> {
		private List<TopicRecord> topics;
		private List<TopicRecord> topTopics;
		private List<TopicRecord> annTopics;
		private List<model.ForumItem> forums;
		private boolean succeeded = true;
		private String errorMessage;

		/**
		 * While the list already has rows, no centre progress is shown and the footer row stands
		 * in for it.
		 */
		@Override
		public void onPreExecute() {
			loadingMore = true;

			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {

				// The page number is derived from currentPage, which only moves in onPostExecute;
				// for example, -1 gives page 0 and 0 gives page 1.
				int page = currentPage + 1;

				// The module's config and forum list are filled in lazily. Categories and forums
				// are downloaded only when no forum list is saved yet, then read into the module,
				// where openForum looks for child forums.
				if (forum.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				if (forum.forums == null) {
					if (!appContext.forumManager.hasForumList()) {
						String categories = appContext.forumApi.getCategories(forum);
						String forums = appContext.forumApi.getForums(forum);

						appContext.forumManager.saveForumList(categories, forums);
					}

					// Reads the saved forum list into the module
					appContext.forumManager.loadForumList(moduleId);
				}

				if (displayMode == DisplayMode.Browse) {
					if (page == 0) {
						// The first Browse page also fetches the "TOP" and "ANN" lists with the
						// same page and size; onPostExecute places them above the regular topics.
						this.topTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "TOP");
						this.annTopics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "ANN");
					}

					this.topics = appContext.forumManager.getTopics(moduleId, forumId, page, pageSize, "");

				} else if (displayMode == DisplayMode.Subscribed) {
					this.topics = appContext.forumManager.getSubscribedTopics(moduleId, page, pageSize);
					if (page == 0) {
						// The subscribed forums are loaded only with the first page and shown as
						// forum rows above the topics.
						appContext.forumManager.loadSubscribedForums(moduleId);
						this.forums = appContext.forumManager.getSubscribedForums(moduleId);
					}

				} else if (displayMode == DisplayMode.Participated) {
					this.topics = appContext.forumManager.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					this.topics = appContext.forumManager.getUnreadTopics(moduleId, page, pageSize);

				} else if (displayMode == DisplayMode.Timeline) {
					this.topics = appContext.forumManager.getLatestTopics(moduleId, page, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// This mode and RepliedBy are fetched in a single unpaged call. A null result
					// leaves topics null and succeeded true, so the empty text is shown.
					ApiResponses.ApiResult<List<TopicRecord>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						succeeded = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					ApiResponses.ApiResult<List<TopicRecord>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						succeeded = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.Search) {
					this.topics = appContext.forumManager.searchTopics(moduleId, page, pageSize, searchQuery);
				}
			} catch (Exception ex) {
				// An exception makes the result false, which shows the generic error toast.
				ErrorLogger.logException(ex);
				return false;
			}

			return true;
		}

		/**
		 * Does nothing once the fragment is detached. A failure reported by the server shows its
		 * message and leaves rows already loaded in place.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			// Cleared whatever the outcome, so scrolling can request the next page again.
			loadingMore = false;
			try {
				if (!isAdded()) {
					return;
				}

				if (!succeeded) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
					return;
				}

				if (result != null && result) {
					// With neither topics nor forums the empty text is shown and currentPage is
					// not advanced, so a later refresh asks for the same page again.
					if (this.topics == null && this.forums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						ForumTopicFragment.this.fadeOutProgress();
						return;
					} else {
						currentPage++;
					}

					// Each sticky topic, then each announcement, is inserted at index 0, skipping
					// deleted ones, so announcements end up above sticky topics and each group is
					// reversed. For example, TOP [A, B] and ANN [C] give C, B, A, then the regular
					// topics.
					if (currentPage == 0) {
						if (topTopics != null && topTopics.size() > 0) {
							for (model.TopicRecord topic : topTopics) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isSticky = true;
								this.topics.add(0, topic);
							}
						}

						if (annTopics != null && annTopics.size() > 0) {
							for (model.TopicRecord topic : annTopics) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isAnnouncement = true;
								this.topics.add(0, topic);
							}
						}
					}

					// Forum rows come first, then one topic row per record, copied field by field
					// from the record.
					List<TopicItem> topicItems = new ArrayList<TopicItem>();

					if(forums != null && forums.size() > 0)
					{
						for (model.ForumItem forum : forums) {
							TopicItem item = new TopicItem();
							item.type = TopicItem.ItemType.Forum;
							item.forumId = forum.forumId;
							item.forumName = forum.name;
							item.forumDescription = forum.description;
							item.hasNewPost = forum.hasNewPost;
							item.forumIconUrl = forum.iconUrl;
							topicItems.add(item);
						}	
					}
					

					for (model.TopicRecord topic : topics) {
						TopicItem item = new TopicItem();
						item.type = TopicItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.hasNewPost = topic.hasNewPost;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorUserName = topic.authorUserName;
						item.authorId = topic.authorId;
						item.likeCount = topic.likeCount;
						item.lastReplyDate = topic.lastReplyDate;
						item.postDate = topic.postDate;
						item.shortContent = topic.shortContent;
						item.iconUrl = topic.iconUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canSubscribe = topic.canSubscribe;
						item.canClose = topic.canClose;
						item.isApproved = topic.isApproved;
						item.canDelete = topic.canDelete;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canApprove = topic.canApprove;
						item.canRename = topic.canRename;

						topicItems.add(item);
					}

					// The first successful load builds the adapter with the card layout for the
					// current theme; later pages are appended through addAll. The adapter is
					// attached again if the list has none.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme())
							adapter = new TopicListAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_dark);
						else
							adapter = new TopicListAdapter(appContext, R.layout.forum_topic, topicItems, R.layout.forum_topic_item_card_light);
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(topicItems);
						if (listView.getAdapter() == null)
							listView.setAdapter(adapter);
					}

					// The count includes sticky topics and announcements merged into page 0. For
					// example, 15 regular, 3 sticky and 2 announcements make 20, which is not
					// below pageSize, so paging goes on.
					if (topics.size() < pageSize) {
						// No more items
						hasMore = false;
					}

					// Remove footer if no more items
					if (!hasMore) {
						listView.removeFooterView(footerView);
					}

					if (adapter != null && adapter.getCount() != 0) {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

					// Only after the first page is the list scrolled to the first row below the
					// header.
					if (currentPage == 0) {
						listView.setSelectionAfterHeaderView();
					}

					fadeOutProgress();
				} else {
					Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					// As above, rows already loaded stay visible.
					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					fadeOutProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Subscribes or unsubscribes the topic at an adapter position. The item's isSubscribed flag is
	 * written in doInBackground, before the request's outcome is known, and set back on failure.
	 */
	private class ToggleSubscribeTask extends AsyncLoadTask<Void, Void, ApiResponses.ActionResult> {
		private TopicItem topicItem;
		private int position;

		/**
		 * position is an adapter position, already reduced by headerCount.
		 */
		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		/**
		 * Progress is shown before the request; for anything but a topic row, the task is asked to
		 * cancel.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
			try {
				TopicItem item = adapter.getItem(position);
				topicItem = item;
				// Only topics can be subscribed
				if (item == null || item.type != TopicItem.ItemType.Topic) {
					cancel(false);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		/**
		 * Writes the new flag to the item, then sends the matching unsubscribe or subscribe
		 * request; an exception returns null, which onPostExecute treats as a failure.
		 */
		@Override
		public ApiResponses.ActionResult doInBackground(Void... params) {
			try {
				TopicItem item = topicItem;
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
				}
				item.isSubscribed = true;
				return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResponses.ActionResult result) {
			fadeOutProgress();
			// A null result comes from an exception in doInBackground. The flag goes back, and the
			// server message is preferred over the generic error text. The toast uses the
			// application context, so it also shows once the list has been left.
			if (result == null || !result.success) {
				topicItem.isSubscribed = !topicItem.isSubscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Builds two row kinds from one list: forum rows with a browse card chosen by theme, and topic
	 * rows with the layout given to the constructor.
	 */
	private class TopicListAdapter extends ArrayAdapter<TopicItem> {

		private LayoutInflater inflater;
		private ApplicationContext appContext;
		private int layoutResId;

		/**
		 * Two view types, so a recycled forum row is never reused for a topic row or the other way
		 * round.
		 */
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * The item type's ordinal is the view type, so it must stay below the count of 2.
		 */
		@Override
		public int getItemViewType(int position) {
			TopicItem item = adapter.getItem(position);
			return item.type.ordinal();
		}

		/**
		 * getView is overridden, so it inflates its own layouts; layoutResId is the topic card
		 * chosen by theme.
		 */
		public TopicListAdapter(Context context, int resource, List<TopicItem> objects,
				int layoutResId) {
			super(context, resource, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Every row keeps its looked-up child views in a ViewHolder tag, so a recycled row is only
		 * bound again. Binding errors are logged and the row is returned as far as it got.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == TopicItem.ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}

						holder = new ViewHolder();
						holder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);
						holder.forumNameView = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					TopicItem item = adapter.getItem(position);

					holder.forumNameView.setText(item.forumName);
					if (appContext.themeManager.isDarkTheme()) {
						// A name is shown in the title colour when the forum has no unread
						// support, the user is a guest or the item has new posts; otherwise the
						// muted footer colour marks it as read.
						if (!forum.isUnreadSupported() || !forum.isSignedIn() || item.hasNewPost) {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
					} else {
						if (!forum.isUnreadSupported() || !forum.isSignedIn() || item.hasNewPost) {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						} else {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			} else {
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						convertView = inflater.inflate(this.layoutResId, null, false);
						holder = new ViewHolder();
						holder.titleView = (TextView) convertView.findViewById(R.id.topictitle);
						holder.replyCountView = (TextView) convertView.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
						holder.replyBreaker = (ImageView) convertView.findViewById(R.id.breaker);
						holder.likeCountView = (TextView) convertView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
						holder.likeBreaker = (ImageView) convertView.findViewById(R.id.breaker3);
						holder.viewCountView = (TextView) convertView.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
						holder.viewBreaker = (ImageView) convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
						holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
						holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
						holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
						holder.closedIcon = (ImageView) convertView.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitleView = (TextView) convertView.findViewById(R.id.forumtitle);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					TopicItem item = adapter.getItem(position);

					if (appContext.themeManager.isDarkTheme()) {
						if (!forum.isUnreadSupported() || !forum.isSignedIn() || item.hasNewPost) {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
					} else {
						if (!forum.isUnreadSupported() || !forum.isSignedIn() || item.hasNewPost) {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						} else {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						}
					}

					// Strike-through is set or cleared on every bind because a recycled view keeps
					// its old paint flags.
					if (item.isDeleted) {
						holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}

					holder.titleView.setText(item.title);

					if (appContext.themeManager.isDarkTheme()) {
						holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author falls back from display name to user name to id, and shows blank
					// when all are null.
					String authorName = item.authorName;
					if (authorName == null) {
						authorName = item.authorUserName;
					}
					if (authorName == null) {
						authorName = item.authorId;
					}

					if (authorName == null) {
						holder.authorView.setText("");
					} else {
						holder.authorView.setText(authorName);
					}

					// A count of zero or less hides both the number and its icon; the like count
					// also hides its separator.
					int viewCount = item.viewCount;
					if (viewCount > 0) {
						holder.viewCountView.setText(String.valueOf(viewCount));
						holder.viewCountView.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCountView.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					int replyCount = item.replyCount;
					if (replyCount > 0) {
						holder.replyCountView.setText(String.valueOf(replyCount));
						holder.replyCountView.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCountView.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					int likeCount = item.likeCount;
					if (likeCount > 0) {
						holder.likeCountView.setText(String.valueOf(likeCount));
						holder.likeCountView.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.likeBreaker.setVisibility(View.VISIBLE);
					} else {
						holder.likeCountView.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.likeBreaker.setVisibility(View.GONE);
					}

					// set time
					Date topicDate = item.lastReplyDate;
					if (topicDate == null) {
						topicDate = item.postDate;
					}
					if (topicDate != null) {
						holder.timeView.setVisibility(View.VISIBLE);
						if (DateFormatter.isSameDay(topicDate, new Date())) {
							holder.timeView.setText(DateFormatter.formatTime(appContext, topicDate, TimeZone.getDefault()));
						} else {
							holder.timeView.setText(DateFormatter.formatDate(appContext, topicDate, TimeZone.getDefault()));
						}
					} else {
						holder.timeView.setVisibility(View.VISIBLE);
						holder.timeView.setText("");
					}

					// set short content
					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContentView.setText(item.shortContent);
						holder.shortContentView.setVisibility(View.VISIBLE);
					} else {
						holder.shortContentView.setVisibility(View.GONE);
					}

					// set author icon
					if (item.iconUrl != null && item.iconUrl.length() > 0) {
						Uri authorIconUri = Uri.parse(item.iconUrl);
						holder.userIcon
								.setImageURI(authorIconUri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_light);
						}
					}

					// set closed icon
					if (item.isClosed) {
						holder.closedIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closedIcon.setVisibility(View.GONE);
					}

					// set pin icon
					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					// announcement icon
					if (item.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// set breaker visiblity
					holder.replyBreaker.setVisibility(View.GONE);
					holder.viewBreaker.setVisibility(View.GONE);

					// Counts the visible entries among reply count, view count and time. Three
					// show both separators; two show the reply separator only for reply plus view
					// with time GONE, and the view separator otherwise. For example, replies 5 and
					// views 0 give two entries, reply and time, so only the view separator shows.
					int breakerCount = 0;
					if (holder.replyCountView.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}

					if (holder.viewCountView.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}

					if (holder.timeView.getVisibility() == View.VISIBLE) {
						breakerCount++;
					}

					if (breakerCount == 3) {
						holder.replyBreaker.setVisibility(View.VISIBLE);
						holder.viewBreaker.setVisibility(View.VISIBLE);
					} else if (breakerCount == 2) {
						if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
							holder.replyBreaker.setVisibility(View.VISIBLE);
							holder.viewBreaker.setVisibility(View.GONE);
						} else {
							holder.replyBreaker.setVisibility(View.GONE);
							holder.viewBreaker.setVisibility(View.VISIBLE);
						}
					}

					// Show if topic is subscribed
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			return convertView;
		}
	}

	/**
	 * Shared by both row kinds; forum rows fill only forumNameView and forumIcon.
	 */
	private static class ViewHolder {
		private TextView titleView;
		private TextView authorView;
		private TextView replyCountView;
		private ImageView replyIcon;
		private ImageView replyBreaker;
		private TextView likeCountView;
		private ImageView likeIcon;
		private ImageView likeBreaker;
		private TextView viewCountView;
		private ImageView viewIcon;
		private ImageView viewBreaker;
		private ImageView subscribeIcon;
		private SimpleDraweeView userIcon;
		private TextView shortContentView;
		private TextView timeView;
		private ImageView stickyIcon;
		private ImageView announcementIcon;
		private ImageView closedIcon;
		private RelativeLayout forumTitleLayout;
		private TextView forumTitleView;
		public TextView forumNameView;
		public ImageView forumIcon;
	}

	/**
	 * Required by ObservableScrollViewCallbacks; nothing happens on touch down.
	 */
	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * At the end of each gesture, UP hides the button and, in MainActivity, the toolbar and bottom
	 * bar, and DOWN shows them again. Each change is applied only when the current state differs,
	 * so repeated gestures do not replay the animation.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (showFab && !newTopicButton.isHidden()) {
				newTopicButton.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && newTopicButton.isHidden()) {
				newTopicButton.show(true);
			}
		}

		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarVisible()) {
					mainActivity.hideToolbar(null);
					appContext.bottomBar.hide();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarVisible()) {
					mainActivity.showToolbar(null);
					appContext.bottomBar.show();
				}
			}
		}
	}

	/**
	 * Required by the interface; the per-pixel scroll position is not used.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

}
