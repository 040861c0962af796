/*
 * Shows one forum user's profile details as a card of label and value rows. The fragment reads the
 * module and user from its arguments, then runs ProfileLoadTask, which signs in and loads the
 * current user when no user was named, and fetches the profile off the main thread. On success the
 * task stores the result in details and builds a ProfileStatsCard; the card's header reads details
 * for its name and avatar. Refresh, a result for request code 111 and each fresh activity creation
 * start a new load. The static accessors give the inner classes access to fragment state.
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.visitas.virtuales.visita.virtual.R;

import api.ApiResponses;
import data.KeyValue;
import support.AsyncLoadTask;
import support.AsyncLoadTask.LoadStatus;
import support.MenuIconTinter;
import model.ForumModule;
import model.UserProfileDetails;
import util.ColorUtils;
import util.DateFormatter;
import util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ForumProfileFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	public ApplicationContext appContext;
	/**
	 * Read from the arguments; when both userName and userId stay null, the profile of the
	 * signed-in user is shown instead.
	 */
	public long moduleId;
	public String userName;
	public String userId;
	/**
	 * Kept so the refresh item can tell whether a load is still running.
	 */
	public ProfileLoadTask loadTask;
	public ForumModule forumModule;
	public CardViewNative statsCard;
	public TextView emptyView;
	/**
	 * Set by the load task before the card is built, because ProfileStatsCard.initCardHeader reads
	 * it for the title and avatar.
	 */
	public UserProfileDetails details;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// moduleId is read without a containsKey check, so a missing key gives 0, while the user
		// keys are read only if present.
		Bundle args = this.getArguments();
		moduleId = args.getLong("ARG_MODULE_ID");
		if (args.containsKey("ARG_USER_NAME")) {
			userName = args.getString("ARG_USER_NAME");
		}
		if (args.containsKey("ARG_USER_ID")) {
			userId = args.getString("ARG_USER_ID");
		}

		// Must be set before the task starts, since doInBackground reads forumModule on its first
		// step.
		forumModule = appContext.forumManager.getForumModule(moduleId);

		statsCard = (CardViewNative) getActivity().findViewById(R.id.card_profile_stats);
		// Both views stay hidden until onPostExecute decides which of them to show.
		statsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new ProfileLoadTask();
		loadTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for request code 111 reloads the profile, whatever the result code.
		if (requestCode == 111) {
			loadTask = new ProfileLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Report the fragment as having an action bar options menu
		setHasOptionsMenu(true);
		// Stored here so onCreateView, which runs after onCreate, can already read the theme from
		// it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_profile_option_menu, menu);

		try {
			// Refresh menu item condition
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// Picks the icon tint from the contrast color of the action bar background: white when
			// the contrast color is white, grey600 otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item, R.color.white);
			} else {
				item.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, item, R.color.grey600);
			}

			// Any failure in this block, such as a missing item, is logged and leaves the menu as
			// inflated.
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_profile_search).getActionView();
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout follows the app theme, and both variants must contain card_profile_stats,
		// empty and progress.
		if (appContext.themeManager.isDarkTheme()) {
			return inflater.inflate(R.layout.forum_profile_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_profile_light, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new load starts only when none has run or the last one has finished, so refreshes
			// never overlap.
			if (loadTask == null || loadTask.getStatus() == LoadStatus.FINISHED) {
				loadTask = new ProfileLoadTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	/**
	 * Loads the profile off the main thread and fills the stats card with the result; a null
	 * result means the load failed or there was no signed-in user.
	 */
	public class ProfileLoadTask extends AsyncLoadTask<Void, Void, ApiResponses.ApiResult<UserProfileDetails>> {

		@Override
		public void onPreExecute() {
			showProgressOf(ForumProfileFragment.this);
		}

		@Override
		public ApiResponses.ApiResult<UserProfileDetails> doInBackground(Void... params) {
			ApiResponses.ApiResult<UserProfileDetails> response = null;
			try {
				// The forum configuration is loaded once, on the first load that finds it missing.
				if (getForumModule(ForumProfileFragment.this).config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				// With neither name nor id given, the current user is shown: log in with the
				// stored credentials if there is no session, load the current user, then fetch
				// that user's profile.
				if (ForumProfileFragment.getUserName(ForumProfileFragment.this) == null && ForumProfileFragment.getUserId(ForumProfileFragment.this) == null) {
					if (getForumModule(ForumProfileFragment.this).currentUser == null) {
						if (!appContext.forumManager.hasSession()) {
							String userName = appContext.credentialStore.getUserName(getForumModule(ForumProfileFragment.this));
							String password = appContext.credentialStore.getPassword(getForumModule(ForumProfileFragment.this));
							appContext.forumManager.login(userName, password);
						}

						appContext.forumManager.loadCurrentUser(moduleId);
					}

					// If sign-in failed, response stays null and onPostExecute shows the empty
					// view.
					if (getForumModule(ForumProfileFragment.this).isSignedIn()) {
						response = appContext.forumManager.getUserProfile(moduleId, getForumModule(ForumProfileFragment.this).currentUser.userName, getForumModule(ForumProfileFragment.this).currentUser.userId);
					}
					return (response);
				}

				return appContext.forumManager.getUserProfile(moduleId, getUserName(ForumProfileFragment.this), getUserId(ForumProfileFragment.this));
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(ApiResponses.ApiResult<UserProfileDetails> response) {
			// The fragment may have been detached while loading; getString and the views need it
			// attached, so the result is dropped.
			if (!isAdded()) {
				return;
			}

			// Rows are added in a fixed order (online, last activity, registration date, post,
			// following and follower counts, then custom fields), each only when its value is
			// non-null.
			if (response != null && response.success && response.data != null) {
				setDetails(ForumProfileFragment.this, response.data);

				List<KeyValue> entries = new ArrayList<KeyValue>();

				if (details.online != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.online);
					// A Boolean online flag becomes the localized yes or no text.
					keyValue.value = details.online ? getString(R.string.yes) : getString(R.string.no);
					entries.add(keyValue);
				}

				if (details.lastActivity != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.last_activity);
					keyValue.value = DateFormatter.format(appContext, details.lastActivity, TimeZone.getDefault());
					entries.add(keyValue);
				}

				if (details.registeredOn != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.register_on);
					keyValue.value = DateFormatter.format(appContext, details.registeredOn, TimeZone.getDefault());
					entries.add(keyValue);
				}

				if (details.postCount != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.post_count);
					keyValue.value = details.postCount.toString();
					entries.add(keyValue);
				}

				if (details.followingCount != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.following_count);
					keyValue.value = details.followingCount.toString();
					entries.add(keyValue);
				}

				if (details.followerCount != null) {
					KeyValue keyValue = new KeyValue();
					keyValue.key = getString(R.string.follower_count);
					keyValue.value = details.followerCount.toString();
					entries.add(keyValue);
				}

				if (details.customFields != null) {
					for (KeyValue item : details.customFields) {
						// Custom fields with an empty key or value are skipped, so a field with a
						// label but no value never shows.
						if (!TextUtils.isEmpty(item.key) && !TextUtils.isEmpty(item.value)) {
							KeyValue keyValue = new KeyValue();
							keyValue.key = item.key;
							keyValue.value = item.value;
							entries.add(keyValue);
						}
					}
				}

				// A profile whose fields are all null gives no rows and shows the empty view
				// rather than an empty card.
				if (entries.size() > 0) {
					ProfileStatsCard card = new ProfileStatsCard(appContext);
					card.setEntries(entries);

					// The first load sets the card on the view; later loads replace the card
					// already there.
					if (getStatsCard(ForumProfileFragment.this).getCard() == null) {
						getStatsCard(ForumProfileFragment.this).setCard(card);
					} else {
						getStatsCard(ForumProfileFragment.this).replaceCard(card);
					}

					getStatsCard(ForumProfileFragment.this).setVisibility(View.VISIBLE);
					getEmptyView(ForumProfileFragment.this).setVisibility(View.GONE);
				} else {
					getStatsCard(ForumProfileFragment.this).setVisibility(View.GONE);
					getEmptyView(ForumProfileFragment.this).setVisibility(View.VISIBLE);
				}
			} else {
				getStatsCard(ForumProfileFragment.this).setVisibility(View.GONE);
				getEmptyView(ForumProfileFragment.this).setVisibility(View.VISIBLE);

				// A failed response shows its message as a toast only when the message is
				// non-empty.
				if (response != null) {
					if (response.message != null && response.message.length() > 0) {
						Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
					}
				}
			}

			// Reached on both success and failure, so the progress bar always fades out once the
			// fragment is still attached.
			fadeOutProgressOf(ForumProfileFragment.this);
		}
	}

	/**
	 * Card listing the profile rows: the header shows the user's name and avatar, and each child
	 * row shows a label, a value and an icon.
	 */
	public class ProfileStatsCard extends CardWithList {

		public List<KeyValue> entries;
		public List<ListObject> rows;

		public ProfileStatsCard(Context context) {
			super(context);
		}

		public void setEntries(List<KeyValue> entries) {
			// entries must be set before init(), because initChildren iterates it and would fail
			// on null.
			this.entries = entries;

			// Force refresh
			this.init();
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_profile_cardwithlist_item_dark;
			} else {
				return R.layout.forum_profile_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			ProfileHeaderCard header = new ProfileHeaderCard(this.getContext());

			// Falls back to the generic info title when there is no display name.
			if (ForumProfileFragment.getDetails(ForumProfileFragment.this) != null && !TextUtils.isEmpty(getDetails(ForumProfileFragment.this).displayName)) {
				header.setTitle(getDetails(ForumProfileFragment.this).displayName);
			} else {
				header.setTitle(ForumProfileFragment.this.getString(R.string.info));
			}

			if (ForumProfileFragment.getDetails(ForumProfileFragment.this) != null && !TextUtils.isEmpty(getDetails(ForumProfileFragment.this).avatarUrl)) {
				// A null avatarUrl makes the header load the theme's default avatar.
				header.avatarUrl = getDetails(ForumProfileFragment.this).avatarUrl;
			} else {
				header.avatarUrl = null;
			}

			return header;
		}

		public class ProfileHeaderCard extends CardHeader {
			public String avatarUrl;

			public ProfileHeaderCard(final Context context) {
				super(context, R.layout.forum_profile_cardwithlist_header_info);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				// Images load through Fresco; passing the old controller lets the view reuse it
				// instead of starting fresh.
				if (view == null) {
					return;
				}

				// Set card image
				SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (image != null) {
					try {
						// An empty URL loads the bundled default avatar matching the theme.
						if (TextUtils.isEmpty(avatarUrl)) {
							if (appContext.themeManager.isDarkTheme()) {
								image.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false).setOldController(image.getController()).build());
							} else {
								image.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false).setOldController(image.getController()).build());
							}
						} else {
							image.setController(Fresco.newDraweeControllerBuilder().setUri(Uri.parse(avatarUrl)).setAutoPlayAnimations(false).setOldController(image.getController()).build());
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}

				// Set card title
				TextView title = (TextView) view.findViewById(R.id.card_header_title);
				if (title != null) {
					// mTitle is the title set in initCardHeader, either the display name or the
					// info string.
					title.setText(mTitle);
					if (appContext.themeManager.isDarkTheme()) {
						title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		@Override
		public List<ListObject> initChildren() {
			// Rows are rebuilt from scratch on each init, one per entry and in the same order, all
			// with the same icon.
			rows = new ArrayList<ListObject>();
			for (KeyValue entry : entries) {
				ProfileStatRow row = new ProfileStatRow(this);
				row.label = entry.key;
				row.value = entry.value;
				row.iconRes = R.drawable.label_variant_outline;
				rows.add(row);
			}

			return rows;
		}

		@Override
		public void initCard() {
		}

		@Override
		public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
			TextView label = (TextView) convertView.findViewById(R.id.row_label);
			TextView value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			ProfileStatRow row = (ProfileStatRow) object;

			label.setText(row.label);

			// Long values are cut for display: a 25-character value shows its first 19 characters
			// plus "...", 22 characters in all; 20 characters or fewer are shown whole.
			if (row.value.length() > 20) {
				value.setText(row.value.substring(0, 19) + "...");
			} else {
				value.setText(row.value);
			}
			icon.setImageResource(row.iconRes);
			// The icon takes the value's text color, so it follows the theme's text color.
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		/**
		 * One row of the stats list; clicking it shows its whole value in a toast, since the row
		 * may show it truncated.
		 */
		public class ProfileStatRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public ProfileStatRow(Card parentCard) {
				super(parentCard);

				// Called from the constructor so every row gets its click listener on creation.
				this.setupClick();
			}

			public final void setupClick() {
				// Setup onClick listener
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
						ProfileStatRow row = (ProfileStatRow) object;

						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Hides the progress bar once its fade-out ends: without setting GONE, the bar would return at
	 * full opacity after the animation.
	 */
	public class HideProgressListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	public boolean onClose() {
		// Returning false leaves closing the search view to its default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query opens the forum search screen for the same module.
		Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
		searchIntent.putExtra("ARG_MODULE_ID", moduleId);
		searchIntent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(searchIntent);
		// true tells SearchView the submit was handled.
		return true;
	}

	/**
	 * Fades the progress bar out, then hides it through HideProgressListener.
	 */
	public final void hideProgress() {
		try {
			// The view can be gone if the fragment was torn down during a load.
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public final void showProgress() {
		try {
			// Unlike hideProgress this does not check getView; a null view throws and is only
			// logged.
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}


	/**
	 * Static accessors let the inner task and card classes reach the fragment's state and progress
	 * methods.
	 */
	public static void showProgressOf(ForumProfileFragment f) {
		f.showProgress();
	}

	public static ForumModule getForumModule(ForumProfileFragment f) {
		return f.forumModule;
	}

	public static String getUserName(ForumProfileFragment f) {
		return f.userName;
	}

	public static String getUserId(ForumProfileFragment f) {
		return f.userId;
	}

	public static UserProfileDetails getDetails(ForumProfileFragment f) {
		return f.details;
	}

	public static UserProfileDetails setDetails(ForumProfileFragment f, UserProfileDetails value) {
		f.details = value;
		return f.details;
	}

	public static CardViewNative getStatsCard(ForumProfileFragment f) {
		return f.statsCard;
	}

	public static TextView getEmptyView(ForumProfileFragment f) {
		return f.emptyView;
	}

	public static void fadeOutProgressOf(ForumProfileFragment f) {
		f.hideProgress();
	}
}
