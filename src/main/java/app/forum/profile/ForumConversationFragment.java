/*
 * Shows a paged list of forum conversations for one forum module and lets the user open a
 * conversation, refresh the list or start a new one. onActivityCreated builds the list with a
 * spacer header under the action bar and a loading footer, then starts a ConversationLoadTask.
 * Each task fetches page currentPage + 1 and, on success, appends its rows to a single
 * ConversationAdapter and advances currentPage. The scroll listener starts the next task when the
 * end of the list is visible, but only while hasMore is set and the previous task has finished.
 * Refresh, and a successful return from the new-conversation screen, reset currentPage to -1 and
 * hasMore to true before loading again.
 */
package app.forum.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.visitas.virtuales.visita.virtual.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import api.ApiResponses.ApiResult;
import model.Conversation;
import model.ConversationPage;
import model.ForumModule;
import util.ColorUtils;
import util.DateFormatter;
import util.DimensionUtils;
import util.ErrorLogger;
import support.AsyncLoadTask;
import support.AsyncLoadTask.LoadStatus;
import support.MenuIconTinter;

public class ForumConversationFragment extends Fragment {

	public ApplicationContext appContext;
	public ListView listView;
	public View footerView;
	public TextView emptyView;
	public ConversationLoadTask loadTask;
	public ConversationAdapter adapter;
	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated, then passed to every fetch and to
	 * every activity this fragment launches.
	 */
	public long moduleId;
	public ForumModule forumModule;
	/**
	 * Index of the last page loaded successfully. -1 means none, so the next task asks for page 0,
	 * and only a successful load increments it.
	 */
	public int currentPage = -1;
	/**
	 * Number of rows requested per page. A page shorter than this sets hasMore to false.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a page comes back with fewer than pageSize rows, which stops scroll-triggered
	 * loads and removes the footer. Refresh sets it again.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a load. onPostExecute sets it to false after
	 * a successful page.
	 */
	public boolean loading = false;

	/**
	 * The host activity, cast in onAttach. It receives the module id and conversation id of each
	 * tapped row.
	 */
	public OnConversationSelectedListener listener;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Reads the theme's action bar size in pixels.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] attrs = { R.attr.actionBarSize };

		TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
		// Falls back to -1 when the attribute does not resolve to a dimension.
		actionBarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return actionBarHeight;
	}

	/**
	 * Holds the child views of one row and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public TextView timeView;
        public TextView contentView;
        public SimpleDraweeView avatarView;
	}

	/**
	 * Adapter over the list it is constructed with, and later pages are added to that same list
	 * through addAll. The caller chooses the row layout per theme, while textViewResourceId only
	 * goes to ArrayAdapter.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public ApplicationContext context;
		public List<Conversation> items;

		public ConversationAdapter(Context context, int textViewResourceId,
								   List<Conversation> items, int conversationLayoutId) {
			super(context, textViewResourceId, items);
			// Held as the application context so the theme manager can be read while binding each
			// row.
			this.context = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.itemLayoutId = conversationLayoutId;

			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public LayoutInflater inflater;
		public int itemLayoutId;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				ConversationViewHolder holder;
				String iconUrl = null;
				String author = null;

				// A row is inflated only when the list offers no view to recycle. Otherwise its
				// holder comes back from the tag set here.
				if (convertView == null) {
					v = inflater.inflate(itemLayoutId, null, false);
					holder = new ConversationViewHolder();

					holder.authorView = (TextView) v
							.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) v
							.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) v
							.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) v
							.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView)v.findViewById(R.id.usericon);

					v.setTag(holder);
				} else {
					holder = (ConversationViewHolder) v.getTag();
				}

				Conversation item = items.get(position);

				//Get author name & icon url
				if(item.authors != null) {
					// authors maps an author key to a map of that author's fields. username
					// arrives as bytes and is decoded with the platform default charset, and a
					// missing entry leaves author null.
					if (item.authors.containsKey(item.authorKey)) {
						HashMap<String, Object> authorObj = (HashMap<String, Object>) item.authors.get(item.authorKey);
						if (authorObj.containsKey("icon_url")) {
							iconUrl = (String) authorObj.get("icon_url");
						}
						if (authorObj.containsKey("username")) {
							author = new String((byte[]) authorObj.get("username"));
						}
					}
				}

				// With no icon URL, or no authors map, the default avatar replaces a recycled row's image.
				if (iconUrl != null && iconUrl.length() > 0) {
					Uri uri = Uri.parse(iconUrl);

					// setOldController hands Fresco the controller already on a recycled avatar
					// view, so it can be reused instead of a new one being built.
					DraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(uri)
							.setAutoPlayAnimations(true)
							.setOldController(holder.avatarView.getController())
							.build();
					holder.avatarView.setController(controller);
				} else {
					if (context.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Falls back to the raw author key when the authors map gives no username for it.
				if (author == null) {
					author = item.authorKey;
				}

				holder.authorView.setText(author);

				//conversation date at time span
				Date date = item.date;
				if(date != null) {
					holder.timeView.setVisibility(View.VISIBLE);

					// Conversations from today show only a time, and older ones show a date, both
					// in the device's default time zone.
					if(DateFormatter.isSameDay(date, new Date())) {
						holder.timeView.setText(DateFormatter.formatTime(context, date, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateFormatter.formatDate(context, date, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				//dark & light theme
				if (context.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				}

				// A row without a title hides the title view so it takes no space. VISIBLE has to
				// be set again on the other branch because views are recycled.
				if(item.title != null && item.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return v;
		}
	}

	/**
	 * Loads one page of conversations for moduleId and merges it into the list. The page number is
	 * read from currentPage when the fetch runs, so a new task should only start after the
	 * previous one has applied its result.
	 */
	public class ConversationLoadTask extends
			AsyncLoadTask<Void, Void, ApiResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ApiResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Next page is currentPage + 1. For example, after a reset to -1 this asks for
				// page 0, and after page 0 has loaded it asks for page 1.
				final int pageNum = currentPage + 1;
				ApiResult<ConversationPage> result = appContext.forumManager
						.getConversations(moduleId, pageNum, pageSize);
				return result;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			// A thrown exception becomes a null result, which onPostExecute treats as a failure
			// and reports with the standard error message.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(final ApiResult<ConversationPage> result) {
			// has been detached from its parent container
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null
					&& result.data.conversations != null && result.data.conversations.size() >= 0) {
				// Advanced only on success, so a page that failed is requested again on the next
				// load.
				currentPage++;
				// The first successful page creates the adapter over that page's list, using the
				// card layout for the current theme. Later pages are appended to it.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
								appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Attaches the adapter again when the list currently has none set.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, for example, a page of 7 rows marks the end of the
				// conversations.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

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

				// After the first page, the list scrolls back to the first row below the spacer
				// header.
				if (currentPage == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgress();
			} else {
				// Rows of earlier pages stay shown; only an empty list gives way to the empty view.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// A message supplied with the result takes priority over the generic error text.
				String msg = getString(R.string.standard_error_message);
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					msg = result.message;
				}
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}
	}

	/**
	 * Reads the module and themes the root and empty views. It then sets up the list and either
	 * shows the rows of an existing finished task or starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		try {
			// Setup action bar
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// The fragment's arguments must carry ARG_MODULE_ID. Without arguments this throws,
			// and the catch below only logs it, leaving the list unbuilt.
			this.moduleId = getArguments().getLong("ARG_MODULE_ID");
			this.forumModule = this.appContext.forumManager.getForumModule(moduleId);

			emptyView = (TextView) rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				rootView.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				rootView.setBackgroundColor(getResources().getColor(R.color.main_background_light));
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			//Header for toolbar
			View header = new View(getActivity());
			header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0F)));
			header.setMinimumHeight(getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
					onConversationClicked(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
				}

				public void onScroll(AbsListView listView, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// Starts the next page once the last item, header and footer included, is in
					// view. Requiring the previous task to be finished keeps two pages from being
					// fetched at the same time.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// Scrolling never starts the first load, because loadTask must already
							// exist.
							if (!loading && loadTask != null
									&& loadTask.getStatus() == LoadStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The loading footer is added only while more pages may exist, and onPostExecute
			// removes it once the last page arrives.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				// Clickable like the header, so a tap on the footer opens no conversation.
				footerView.setClickable(true);
				this.listView.addFooterView(footerView);
			}

			// When a task already exists, the views are being rebuilt for this instance. A
			// finished task's adapter is attached again and the list or empty view is shown by row
			// count, while an unfinished task applies its own result when it ends.
			if (loadTask != null) {
				if (loadTask.getStatus() == LoadStatus.FINISHED) {
					if (adapter != null) {
						if(adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (final Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 8 matches the new-conversation launch in onOptionsItemSelected. Result code
		// RESULT_FIRST_USER triggers a reload from the first page.
		if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
			// refresh
			if (adapter != null) {
				// Clearing the rows and hiding both views keeps stale rows and a premature empty
				// message off screen while the first page reloads.
				adapter.clear();
				adapter.notifyDataSetChanged();

				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			currentPage = -1;
			hasMore = true;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time, with a clearer message, when the host activity does not
			// implement the listener.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the refresh and new-conversation items to appear in the action bar.
		this.setHasOptionsMenu(true);
		this.appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);


		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

           // White icons on an action bar that calls for white text, grey600 otherwise.
           if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
               refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.white);
               newConversationItem.setIcon(R.drawable.pencil_outline);
			   MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
           } else {
               refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
               newConversationItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
           }

		} catch (Exception ex) {
			ErrorLogger.log(ex);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_new_conversation) {

			// Signed-out users go to sign-in with no result expected. Signed-in users open the
			// composer with request code 8, which onActivityResult watches.
			if (!this.forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(intent, 8);
			}
		} else if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a load is still running, so the results of two tasks cannot
			// interleave.
			if (loadTask == null
					|| loadTask.getStatus() == LoadStatus.FINISHED) {
				// refresh
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();

					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				currentPage = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem actionItem = menu.findItem(R.id.menu_refresh);
		actionItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so its root layout params come only from the
		// layout itself.
		View rootView = inflater.inflate(R.layout.forum_conversation_box,
				null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public final void showProgress() {
		// A failure such as a missing root view or progress bar is logged rather than thrown.
		try {
			final View rootView = getView();
			final ProgressBar progress = (ProgressBar) rootView
					.findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

		} catch (final Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	public final void onConversationClicked(int position) {
		// position - 1 skips the spacer header at list position 0. For example, a tap at list
		// position 3 opens adapter item 2.
		Conversation item = this.adapter.getItem(position - 1);
		// The conversation is stored in shared forum state before the listener runs, so the
		// listener's handler can read it from there.
		this.appContext.forumState.conversation = item;
		listener.onConversationSelected(moduleId, item.id);
	}

	/**
	 * Hides the progress bar only when the fade-out animation ends, so the bar stays visible while
	 * it fades.
	 */
	public class ProgressHideListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public ProgressHideListener(final ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationEnd(final Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(final Animation animation) {
		}

		public void onAnimationStart(final Animation animation) {
		}
	}

	public final void hideProgress() {
		try {
			final View rootView = getView();
			// rootView is null once the view has been destroyed, and in that case nothing is
			// animated.
			if (rootView != null) {
				final ProgressBar progress = (ProgressBar) rootView
						.findViewById(R.id.progress);
				final Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new ProgressHideListener(
						progress));
				progress.startAnimation(animation);
			}
		} catch (final Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
