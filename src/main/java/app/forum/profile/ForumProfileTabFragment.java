/*
 * Hosts a three-tab pager for one forum user: the profile, the topics the user started, and the
 * topics the user replied to. The fragment reads module and user from its arguments and styles the
 * tab strip from the theme's action bar color. Its adapter creates each page fragment with the
 * same arguments, adding a display mode for the two topic lists. Changing pages refreshes the
 * options menu.
 */
package app.forum.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ContextTypes.DisplayMode;
import com.appyet.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.visitas.virtuales.visita.virtual.R;

import model.ForumModule;
import transform.DepthPageTransformer;
import util.ColorUtils;
import util.DimensionUtils;
import util.ErrorLogger;

public class ForumProfileTabFragment extends Fragment {

	/**
	 * Set in onCreate, before onViewCreated reads the forum manager and theme from it.
	 */
	public ApplicationContext appContext;
	public PagerSlidingTabStrip tabStrip;
	public ForumProfilePagerAdapter pagerAdapter;
	public RtlViewPager pager;
	public long moduleId;
	public String userName;
	public String userId;
	public ForumModule forumModule;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_profile_tab, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Failure to read the arguments is only logged; the tabs are still built with whatever
		// values were read.
		try {
			Bundle args = this.getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");

			forumModule = appContext.forumManager.getForumModule(moduleId);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		// Setup tabs
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

		tabStrip.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor));

		// set the color of the indicator
		tabStrip.setIndicatorColor(0xff96aa39);
		tabStrip.setIndicatorHeight(8);
		// Tab text color is derived from the action bar background, so it stays readable on that
		// color.
		tabStrip.setTextColor(ColorUtils.textColorFor(Color.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor)));

		// set the color of the lines at the top and bottom of the view
		tabStrip.setUnderlineColor(Color.TRANSPARENT);
		tabStrip.setUnderlineHeight(0);

		// set the color of the divider between tabs
		tabStrip.setDividerColor(Color.TRANSPARENT);
		tabStrip.setDividerPadding(0);
		// 15dp is converted to pixels for the strip, e.g. 30 px at a density of 2.0.
		tabStrip.setTextSize(DimensionUtils.dpToPx(appContext, 15));
		tabStrip.setAllCaps(false);

		// Setup viewpager
		pager = (RtlViewPager) view.findViewById(R.id.pager);
		// Add animation
		pager.setPageTransformer(true, new DepthPageTransformer());
		// ViewPager raises limits below 1 to 1, so neighbouring pages are still kept alive.
		pager.setOffscreenPageLimit(0);

		pagerAdapter = new ForumProfilePagerAdapter(getChildFragmentManager());
		pager.setAdapter(pagerAdapter);

		// 4dp between pages in pixels, e.g. 8 px at a density of 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		tabStrip.setViewPager(pager);
		tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page) {
				((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
			}
		});
	}


	public static long getModuleId(ForumProfileTabFragment f) {
		return f.moduleId;
	}

	public static String getUserName(ForumProfileTabFragment f) {
		return f.userName;
	}

	public static String getUserId(ForumProfileTabFragment f) {
		return f.userId;
	}

	/**
	 * Builds the pages on demand; FragmentPagerAdapter calls getItem only when the page's fragment
	 * is not already in the child fragment manager.
	 */
	public class ForumProfilePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Order of titles must match the positions in getItem: 0 profile, 1 started by, 2 replies.
		 */
		public final String[] titles = { getString(R.string.profile),getString(R.string.started_by), getString(R.string.replies) };

		public ForumProfilePagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 1 and 2 both show ForumTopicFragment and differ only in display mode; any
			// other position shows the profile.
			if (position == 1) {
				Fragment page = null;

				page = new ForumTopicFragment();

				// Pass parameters
				Bundle args = new Bundle();
				args.putLong("ARG_MODULE_ID", getModuleId(ForumProfileTabFragment.this));
				// putString with a null value still creates the key, so ForumProfileFragment reads
				// null and falls back to the signed-in user.
				args.putString("ARG_USER_NAME", getUserName(ForumProfileTabFragment.this));
				args.putString("ARG_USER_ID", getUserId(ForumProfileTabFragment.this));
				args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.StartedBy);
				page.setArguments(args);

				page.setRetainInstance(true);
				return page;
			} else if (position == 2) {
				Fragment page = null;

				page = new ForumTopicFragment();

				// Pass parameters
				Bundle args = new Bundle();
				args.putLong("ARG_MODULE_ID", getModuleId(ForumProfileTabFragment.this));
				args.putString("ARG_USER_NAME", getUserName(ForumProfileTabFragment.this));
				args.putString("ARG_USER_ID", getUserId(ForumProfileTabFragment.this));
				args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.RepliedBy);
				page.setArguments(args);

				page.setRetainInstance(true);
				return page;
			} else {
				Fragment page = new ForumProfileFragment();

				// Pass parameters
				Bundle args = new Bundle();
				args.putLong("ARG_MODULE_ID", getModuleId(ForumProfileTabFragment.this));
				args.putString("ARG_USER_NAME", getUserName(ForumProfileTabFragment.this));
				args.putString("ARG_USER_ID", getUserId(ForumProfileTabFragment.this));
				page.setArguments(args);

				page.setRetainInstance(true);
				return page;
			}

		}
	}

}
