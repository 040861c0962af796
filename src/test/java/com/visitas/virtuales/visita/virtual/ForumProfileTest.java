/*
 * Checks the forum's profile tabs, both the member's own profile from the browse menu and a
 * profile opened for a given user name. profilePage waits for the tab's first page and its load
 * task to finish. cardRows turns a card into label=value strings and is also used by the
 * statistics test. The second test restarts the stub server on altered data to check row
 * filtering, truncation and the unknown-user path.
 */
package com.visitas.virtuales.visita.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ContextTypes.DisplayMode;

import forum.StubForumServer;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import support.AsyncLoadTask;
import org.robolectric.shadows.ShadowToast;

import app.forum.profile.ForumProfileFragment;
import app.forum.profile.ForumProfileTabFragment;
import app.forum.profile.ForumRootFragment;
import app.forum.profile.ForumTopicFragment;

public class ForumProfileTest extends AppTestCase {

    /** Page 0 of the profile tabs once its load has finished. */
    private static ForumProfileFragment profilePage(ForumProfileTabFragment tab) {
        // The tab creates its pages later, so its child fragments are polled until there are some
        // before index 0 is taken.
        waitUntil(() -> !tab.getChildFragmentManager().getFragments().isEmpty());
        ForumProfileFragment page = (ForumProfileFragment) tab.getChildFragmentManager().getFragments().get(0);
        // FINISHED is reached on success and on failure alike, so callers then check either the
        // card or the empty view.
        waitUntil(() -> page.loadTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED);
        return page;
    }

    /** "label=value" of each card row (statistics too). */
    static List<String> cardRows(View card) {
        List<String> rows = new ArrayList<>();
        // views() skips hidden subtrees, so a row whose label is not visible is left out.
        for (View label : views(card, TextView.class)) {
            if (label.getId() == R.id.row_label) {
                // The value is looked up under the label's parent, so a row's label and value must
                // share that direct parent.
                TextView value = ((View) label.getParent()).findViewById(R.id.row_value);
                rows.add(((TextView) label).getText() + "=" + value.getText());
            }
        }
        return rows;
    }

    // Own profile: "My profile" tabs and pages; no stored credentials -> empty view; refresh signs in with them.
    @Test
    public void myProfileTabsSignInWithStoredCredentialsOnRefresh() {
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_forum_my_profile);
        ForumProfileTabFragment tab = shown(root, R.id.forum_topic_root_frame);
        // The tab strip's visible texts, in tree order, give the three tab titles.
        assertEquals(Arrays.asList("Profile", "Started by", "Replies"), texts(tab.tabStrip));
        // Page 0 has no display mode; pages 1 and 2 select the started-by and replied-by topic
        // lists.
        DisplayMode[] modes = {null, DisplayMode.StartedBy, DisplayMode.RepliedBy};
        for (int i = 0; i < 3; i++) {
            Fragment page = tab.pagerAdapter.getItem(i);
            assertEquals(i == 0 ? ForumProfileFragment.class : ForumTopicFragment.class, page.getClass());
            assertEquals(FORUM, page.getArguments().getLong("ARG_MODULE_ID"));
            assertEquals(modes[i], page.getArguments().getSerializable("ARG_DISPLAY_MODE"));
        }

        ForumProfileFragment page = profilePage(tab);
        // With no stored credentials the own-profile load fails, leaving the empty view shown and
        // the card hidden.
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        assertEquals(View.GONE, page.statsCard.getVisibility());

        // Only credentials are stored, with no explicit sign-in; the refresh must then sign in, as
        // the isSignedIn check confirms.
        app.credentialStore.save(app.forumManager.getForumModule(FORUM), "alice", "alice123");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> page.statsCard.getVisibility() == View.VISIBLE);
        assertEquals("Alice Moreau", ((TextView) page.statsCard.findViewById(R.id.card_header_title)).getText().toString());
        assertTrue(app.forumManager.getForumModule(FORUM).isSignedIn());

        // the profile's search opens the forum search for this module
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_profile_search).getActionView()).setQuery("museum", true);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("museum", search.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(FORUM, search.getLongExtra("ARG_MODULE_ID", 0));
    }

    // Given user: rows in fixed order, empty custom fields dropped, long value cut, row tap toasts it; unknown user -> message.
    @Test
    public void userProfileRowsAndUnknownUser() throws Exception {
        // The shared server is replaced, and stopServer stops whatever the field holds at the end.
        server.stop();
        // The location is lengthened, and two custom fields are added, one with an empty value and
        // one with an empty name, neither of which may add a row.
        server = new StubForumServer(new String(Files.readAllBytes(Paths.get("stubs/forum-data.json")), "UTF-8")
                .replace("\"Location\": \"Uppsala\"", "\"Location\": \"Uppsala, Uppland, Sweden\", \"Empty\": \"\", \"\": \"x\"")).start(0);
        // The new server listens on another port, so the module URL is reset before the activity
        // starts.
        app.moduleManager.getModule(FORUM).url = server.url();
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);

        ForumProfileTabFragment tab = openProfile(root, "bob");
        assertEquals("bob", tab.pagerAdapter.getItem(2).getArguments().getString("ARG_USER_NAME"));
        ForumProfileFragment page = profilePage(tab);
        assertEquals("Bob Lindqvist", ((TextView) page.statsCard.findViewById(R.id.card_header_title)).getText().toString());
        List<String> rows = cardRows(page.statsCard);
        // Seven rows: online, last activity, registration, posts, following, followers and the
        // single non-empty custom field.
        assertEquals(7, rows.size());
        assertEquals("Online=No", rows.get(0));
        assertTrue(rows.get(1).startsWith("Last activity=") && rows.get(2).startsWith("Registered on="));
        // The long location keeps its first 19 characters followed by three dots.
        assertEquals(Arrays.asList("Posts=5", "Following=2", "Followers=1", "Location=Uppsala, Uppland, S..."), rows.subList(3, 7));
        ((LinearListView) views(page.statsCard, LinearListView.class).get(0)).getChildAt(6).performClick();
        // Tapping the seventh row, the location, toasts its full uncut value.
        assertEquals("Uppsala, Uppland, Sweden", ShadowToast.getTextOfLatestToast());

        // An unknown name still finishes the load; the server's message is toasted and the empty
        // view shows.
        ForumProfileFragment unknown = profilePage(openProfile(root, "nobody"));
        assertEquals("No member found for \"nobody\".", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unknown.emptyView.getVisibility());
        assertEquals(View.GONE, unknown.statsCard.getVisibility());
    }

    /** A user's profile tabs in the forum root's topic frame, where the browse menu opens "My profile". */
    private static ForumProfileTabFragment openProfile(ForumRootFragment root, String user) {
        ForumProfileTabFragment tab = new ForumProfileTabFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", FORUM);
        args.putString("ARG_USER_NAME", user);
        tab.setArguments(args);
        // The fragment is added to the back stack, and shown() executes the commit at once so the
        // new tab can be returned.
        root.getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, tab).addToBackStack(null).commit();
        return shown(root, R.id.forum_topic_root_frame);
    }
}
