/*
 * Shows one level of a forum module's forum tree inside a parent fragment that has two frames, one
 * for browse lists and one for topic and profile screens. onCreate reads the module id and the
 * parent forum id. onViewCreated shows a progress bar and starts LoadForumsTask, which loads the
 * config and forum list in the background. onPostExecute then keeps the rows of forum.forums whose
 * parentId equals forumId. Tapping a row or a menu item pushes a fragment onto the parent's child
 * back stack, and backStackListener brings forward the frame that holds the newest entry.
 */
package app.forum.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextTypes.DisplayMode;
import com.visitas.virtuales.visita.virtual.R;

import java.util.ArrayList;
import java.util.List;

import model.ForumItem;
import model.ForumModule;
import support.AsyncLoadTask;
import util.ErrorLogger;

/**
 * Lists the forums under one forum ("ForumId" argument; none = the top level, "-1") of a forum
 * module ("ModuleId"). A forum with sub-forums opens another browse list, a leaf its topics.
 */
public class ForumBrowseFragment extends Fragment {

	private ApplicationContext appContext;
	private long moduleId;
	/**
	 * The top-level forums must carry this parentId for the filter in onPostExecute to find them.
	 * The value is replaced only when a ForumId argument is present, so the root list needs no
	 * argument.
	 */
	private String forumId = "-1";
	private ForumModule forum;
	private ListView listView;
	private TextView emptyView;
	private ProgressBar progressBar;
	/**
	 * Kept so that a repeated onViewCreated, when the view is rebuilt from the back stack, cancels
	 * the earlier load before it starts another.
	 */
	private LoadForumsTask loadTask;
	/** Draws the frame of the latest forum screen over the other one. */
	private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			View root = getParentFragment().getView();
			if (root != null) {
				// Both frames sit in the parent's view and bringToFront changes only their drawing
				// order. This keeps the frame of the newest back-stack entry above the other one.
				root.findViewById(isOnTop() ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame).bringToFront();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
		// fragment.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();

		Bundle args = getArguments();
		moduleId = args.getLong("ModuleId");
		if (args.getString("ForumId") != null) {
			forumId = args.getString("ForumId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_forum_browse, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// LoadForumsTask checks config and forums on this same object after calling the manager's
		// load methods.
		forum = appContext.forumManager.getForumModule(moduleId);
		listView = (ListView) view.findViewById(R.id.forum_list);
		emptyView = (TextView) view.findViewById(R.id.browse_empty);
		progressBar = (ProgressBar) view.findViewById(R.id.browse_progress);

		if (appContext.themeManager.isDarkTheme()) {
			view.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
		} else {
			view.setBackgroundColor(getResources().getColor(R.color.main_background_light));
			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				openForum((ForumItem) parent.getItemAtPosition(position));
			}
		});

		// The screen starts in the loading state. onPostExecute hides the progress bar and then
		// shows either the list or the empty text.
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// Registered on the same child manager that open() commits to, and removed in
		// onDestroyView so that a destroyed view stops reacting to back stack changes.
		if (getParentFragment() != null) {
			getParentFragment().getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
		}

		if (loadTask != null) {
			loadTask.cancel(false);
		}
		loadTask = new LoadForumsTask();
		loadTask.execute();
	}

	@Override
	public void onDestroyView() {
		if (getParentFragment() != null) {
			getParentFragment().getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
		super.onDestroyView();
	}

	/**
	 * True when the latest forum screen is a browse list, or none was opened over the forum tree.
	 */
	private boolean isOnTop() {
		if (getParentFragment() == null) {
			return true;
		}
		FragmentManager fm = getParentFragment().getChildFragmentManager();
		int count = fm.getBackStackEntryCount();
		// Entry names are the tags passed to addToBackStack in open(), so only browse lists pushed
		// by openForum match. For example, after opening a sub-forum and then its topics, the last
		// entry is ForumTopicFragment and this returns false.
		return count == 0 || "ForumBrowseFragment".equals(fm.getBackStackEntryAt(count - 1).getName());
	}

	/**
	 * The browse menu belongs to the list on top: hidden while a topic screen covers it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// This runs again whenever the menu is invalidated. When isOnTop is false, the whole
		// browse group is hidden while a topic, conversation, statistics or profile screen covers
		// the list.
		menu.setGroupVisible(R.id.menu_group_forum_browse, isOnTop());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled id returns true at the end. Unknown ids go to the superclass.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_forum_timeline) {
			openTopics(DisplayMode.Timeline);
		} else if (itemId == R.id.menu_forum_unread) {
			openTopics(DisplayMode.Unread);
		} else if (itemId == R.id.menu_forum_subscribed) {
			openTopics(DisplayMode.Subscribed);
		} else if (itemId == R.id.menu_forum_participated) {
			openTopics(DisplayMode.Participated);
		} else if (itemId == R.id.menu_forum_conversations) {
			openInTopicFrame(new ForumConversationFragment(), moduleArgs(), "ForumConversationFragment");
		} else if (itemId == R.id.menu_forum_statistics) {
			openInTopicFrame(new ForumStatisticsFragment(), moduleArgs(), "ForumStatisticsFragment");
		} else if (itemId == R.id.menu_forum_my_profile) {
			openInTopicFrame(new ForumProfileTabFragment(), moduleArgs(), "ForumProfileTabFragment");
		} else if (itemId == R.id.menu_forum_settings) {
			Intent intent = new Intent(getActivity(), ForumSettingsActivity.class);
			// The settings screen reads the id under ARG_MODULE_ID, not under the ModuleId key
			// that this fragment's own arguments use.
			intent.putExtra("ARG_MODULE_ID", moduleId);
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * These are the arguments for screens opened in the topic frame, which read the module id
	 * under ARG_MODULE_ID.
	 */
	private Bundle moduleArgs() {
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		return args;
	}

	private void openTopics(DisplayMode mode) {
		Bundle args = moduleArgs();
		args.putSerializable("ARG_DISPLAY_MODE", mode);
		openInTopicFrame(new ForumTopicFragment(), args, "ForumTopicFragment");
	}

	/**
	 * A forum with sub-forums (or a sub-only one) opens another browse list, a leaf its topics.
	 */
	private void openForum(ForumItem item) {
		try {
			// A forum has children when any forum in the module's flat list names it as parent.
			// The scan stops at the first match.
			boolean hasChildren = false;
			for (ForumItem child : forum.forums) {
				if (item.forumId.equals(child.parentId)) {
					hasChildren = true;
					break;
				}
			}

			// isSubOnly forces a browse list even when there are no children. In that case the new
			// list finds no rows and shows its empty text.
			if (item.isSubOnly || hasChildren) {
				Fragment fragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putLong("ModuleId", moduleId);
				args.putString("ForumId", item.forumId);
				fragment.setArguments(args);
				open(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
			} else {
				Bundle args = moduleArgs();
				args.putString("ARG_FORUM_ID", item.forumId);
				args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
				openInTopicFrame(new ForumTopicFragment(), args, "ForumTopicFragment");
			}
		} catch (Exception ex) {
			// Any exception is logged and the tap does nothing, so the current list stays on
			// screen.
			ErrorLogger.log(ex);
		}
	}

	private void openInTopicFrame(Fragment fragment, Bundle args, String tag) {
		fragment.setArguments(args);
		open(R.id.forum_topic_root_frame, fragment, tag);
	}

	/**
	 * Each screen is committed through the parent's child manager and added to its back stack
	 * under its tag. isOnTop reads that tag back to tell which kind of screen is on top.
	 */
	private void open(int frameId, Fragment fragment, String tag) {
		FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
		ft.replace(frameId, fragment, tag);
		ft.addToBackStack(tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Loads the forum tree of the module.
	 */
	private class LoadForumsTask extends AsyncLoadTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// The config is loaded before the forum list, and each load is skipped when its
				// data is already present. Reopening a list whose module already holds both then
				// only filters the stored list.
				if (forum.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				if (forum.forums == null) {
					// fetches and stores the list first when none is stored
					appContext.forumManager.loadForumList(moduleId);
				}
				// True when a forum list exists after loading, even if that list is empty.
				return forum.forums != null;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The task can finish after the fragment is detached or its view is destroyed. The
			// view fields would then point at a view that is no longer shown.
			if (!isAdded() || getView() == null) {
				return;
			}
			progressBar.setVisibility(View.GONE);

			List<ForumItem> children = new ArrayList<ForumItem>();
			// A null or false result shows the error toast and leaves the list empty, so the empty
			// text appears.
			if (result != null && result) {
				for (ForumItem item : forum.forums) {
					// Only direct children are kept. With forumId -1 these are the top-level
					// forums, and deeper levels are reached through openForum.
					if (forumId.equals(item.parentId)) {
						children.add(item);
					}
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}

			listView.setAdapter(new ForumListAdapter(getActivity(), children));
			listView.setVisibility(children.isEmpty() ? View.GONE : View.VISIBLE);
			emptyView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class ForumListAdapter extends ArrayAdapter<ForumItem> {

		private final LayoutInflater inflater;
		/**
		 * Read once per adapter, so every row uses the card layout and title colour of the theme
		 * at load time. Recycled rows therefore always come from the same layout.
		 */
		private final boolean dark;

		ForumListAdapter(Context context, List<ForumItem> items) {
			super(context, 0, items);
			inflater = LayoutInflater.from(context);
			dark = appContext.themeManager.isDarkTheme();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = inflater.inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
			}
			ForumItem item = getItem(position);
			int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);

			TextView title = (TextView) row.findViewById(R.id.title);
			title.setText(item.name);
			title.setTextColor(color);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// The icon is tinted only when the inflated card has an icon view.
			if (icon != null) {
				icon.setColorFilter(color);
			}
			return row;
		}
	}
}
