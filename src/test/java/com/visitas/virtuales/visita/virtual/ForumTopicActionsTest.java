/*
 * Exercises the topic list reached through Community and then Help Desk: its long-press menu, the
 * new-thread button and menu item, search, and the profile pages that list a member's topics. Each
 * test starts MainActivity and walks the forum tree with tapRow, which waits for a row with a
 * given text and clicks it. Loads finish on background threads, so tests poll with waitUntil
 * before reading titles from views or subscriptions from the forum manager. Started screens are
 * checked through the activity or application shadows and then built from their intents.
 */
package com.visitas.virtuales.visita.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ContextTypes.DisplayMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.TopicRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.forum.profile.ForumBrowseFragment;
import app.forum.profile.ForumProfileTabFragment;
import app.forum.profile.ForumRootFragment;
import app.forum.profile.ForumTopicFragment;

/** The topic list's actions and the screens they open. */
public class ForumTopicActionsTest extends AppTestCase {

    /**
     * Position 1 is the first topic because a header sits at position 0; guests get only Share,
     * members also get subscribe.
     */
    @Test // the context menu acts on the long-pressed row (header not counted); subscribe for members only
    public void contextMenuSharesAndSubscribesTheLongPressedTopic() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = openHelpDesk(activity);
        ListView list = topics.getView().findViewById(R.id.list);

        // longPress resets earlier dialogs first, so the dialog returned belongs to this press.
        AlertDialog menu = longPress(list, 1);
        assertEquals("Cannot upload photos", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Share"), items(menu));
        shadowOf(menu).clickOnItem(0);
        // The started intent wraps the send intent in EXTRA_INTENT; its text is the title, a blank
        // line and the topic URL under the stub server.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Cannot upload photos", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Cannot upload photos\n\n" + server.url() + "topic/104", send.getStringExtra(Intent.EXTRA_TEXT));

        // After sign-in, the same long-press menu gains the subscribe item ahead of Share.
        signIn("alice", "alice123");
        menu = longPress(list, 2);
        assertEquals("How do I change my avatar?", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Subscribe / unsubscribe", "Share"), items(menu));
        shadowOf(menu).clickOnItem(0);
        // The row's subscribe icon shows at once, before the server confirms, which the wait that
        // follows checks.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.subscribe_icon).getVisibility());
        waitUntil(() -> subscribedIds().contains("105"));
        // Sorted ids show 105 added next to the two topics already subscribed.
        assertEquals(Arrays.asList("104", "105", "107"), subscribedIds());

        // a refused subscribe shows the server's message, also when the list was left before the answer came
        app.forumManager.getForumModule(FORUM).session = "expired";
        synchronized (app.forumManager) { // holds the request at its module lookup until the list is gone
            // For a member, item 0 of the first topic's menu is subscribe.
            shadowOf(longPress(list, 1)).clickOnItem(0);
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A null activity proves the list fragment was detached before the answer arrived.
        assertNull(topics.getActivity());
        waitUntil(() -> "Please sign in.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test // new thread (Browse only): guests sign in, members post through ForumNewTopicActivity, result RESULT_FIRST_USER reloads
    public void newThreadSignsInPostsAndReloads() {
        MainActivity activity = startMain();
        ForumTopicFragment topics = openHelpDesk(activity);
        ListView list = topics.getView().findViewById(R.id.list);
        View fab = topics.getView().findViewById(R.id.float_action_button);
        // Both entry points show in Browse mode; the end of the test checks that both are hidden
        // in the timeline.
        assertTrue(newThreadItem(activity).isVisible());
        assertTrue(fab.isShown());

        // As a guest, the button and the menu item each start sign-in instead of the form.
        fab.performClick();
        assertSignInStarted();
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, assertSignInStarted()).setup().get();
        // An empty form is turned down with a toast before any request; a wrong password gets the
        // server's message, and only the right one finishes the screen.
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.sign_in_user_name, "bob");
        type(signIn, R.id.sign_in_password, "wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> "Incorrect user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn, R.id.sign_in_password, "bob123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
        // After success the module's credentials are stored and the module is signed in.
        assertEquals("bob", app.credentialStore.getUserName(app.forumManager.getForumModule(FORUM)));
        assertEquals("bob123", app.credentialStore.getPassword(app.forumManager.getForumModule(FORUM)));
        assertTrue(app.forumManager.getForumModule(FORUM).isSignedIn());

        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        // Once signed in, the menu item starts the form for a result; that start is only checked,
        // and the button's start is the one completed.
        assertNewTopicStarted(activity);
        fab.performClick();
        IntentForResult started = assertNewTopicStarted(activity);
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        type(post, R.id.new_topic_subject, "Photos stuck again");
        type(post, R.id.new_topic_body, "Same problem today.");
        post.findViewById(R.id.new_topic_send).performClick();
        waitUntil(post::isFinishing);
        // Result code 1 equals RESULT_FIRST_USER; delivering it through the activity reloads the
        // list, which then shows the new topic.
        assertEquals(1, shadowOf(post).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> titles(list).contains("Photos stuck again"));

        // The timeline replaces the topic frame; waiting for a different fragment and then for its
        // rows keeps the old list from being read.
        shadowOf(activity).clickMenuItem(R.id.menu_forum_timeline);
        ForumRootFragment root = (ForumRootFragment) topics.getParentFragment();
        waitUntil(() -> shown(root, R.id.forum_topic_root_frame) != topics);
        ForumTopicFragment timeline = shown(root, R.id.forum_topic_root_frame);
        waitUntil(() -> !titles(timeline.getView().findViewById(R.id.list)).isEmpty());
        // Outside Browse mode, the new-thread menu item and the button are both hidden.
        assertFalse(newThreadItem(activity).isVisible());
        assertFalse(timeline.getView().findViewById(R.id.float_action_button).isShown());
    }

    @Test // the list's SearchView opens ForumSearchActivity, which lists the matches and hides its search item
    public void searchOpensSearchScreenWithMatches() {
        MainActivity activity = startMain();
        openHelpDesk(activity);
        // The search item is expanded before its SearchView submits the query.
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("museum", true);
        // The search screen is started through the application, so the application's shadow holds
        // the intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("museum", intent.getStringExtra("ARG_SEARCH_QUERY"));

        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().visible().get();
        Fragment found = screen.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
        waitUntil(() -> !titles(found.getView().findViewById(R.id.list)).isEmpty());
        assertEquals(Arrays.asList("Best museums with online tours"), titles(found.getView().findViewById(R.id.list)));
        // The search screen hides its own search item, so no second search is offered there.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test // "My profile" tabs 1/2 list the member's started / replied topics in one unpaged load; unknown user -> message
    public void startedAndRepliedByListAUsersTopics() {
        signIn("alice", "alice123");
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_forum_my_profile);
        ForumProfileTabFragment tab = shown(root, R.id.forum_topic_root_frame);
        // Changing the page lets the pager attach that page; pageTitles then finds it by display
        // mode.
        tab.pager.setCurrentItem(1);
        assertEquals(Arrays.asList("Tour of the Alhambra", "Forum rules", "Welcome to the forum"),
                pageTitles(tab, DisplayMode.StartedBy));
        tab.pager.setCurrentItem(2);
        assertEquals(Arrays.asList("Cannot upload photos", "Best museums with online tours"), pageTitles(tab, DisplayMode.RepliedBy));

        // A replied-by page for an unknown name is hosted straight in the topic frame, outside the
        // profile tabs.
        ForumTopicFragment unknown = new ForumTopicFragment();
        Bundle args = userArgs("zed");
        args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.RepliedBy);
        unknown.setArguments(args);
        host(root, unknown);
        waitUntil(() -> "No member found for \"zed\".".equals(ShadowToast.getTextOfLatestToast()));
        // On the unknown name the empty view shows and the list is hidden.
        assertTrue(unknown.getView().findViewById(R.id.empty).isShown());
        assertFalse(unknown.getView().findViewById(R.id.list).isShown());
    }

    /** Forum tab, Community, Help Desk: forum 3's topics 104 and 105 under the spacer header. */
    private ForumTopicFragment openHelpDesk(MainActivity activity) {
        // Each tap replaces the browse frame's fragment, so it is re-read after every tap; picking
        // Help Desk fills the topic frame.
        ForumRootFragment root = openForumTab(activity);
        ForumBrowseFragment top = shown(root, R.id.forum_browse_root_frame);
        tapRow(top.getView().findViewById(R.id.forum_list), "Community");
        ForumBrowseFragment community = shown(root, R.id.forum_browse_root_frame);
        tapRow(community.getView().findViewById(R.id.forum_list), "Help Desk");
        ForumTopicFragment topics = shown(root, R.id.forum_topic_root_frame);
        // Two titles mean the load is done; the header row has no title view and is not counted.
        waitUntil(() -> titles(topics.getView().findViewById(R.id.list)).size() == 2);
        return topics;
    }

    private static void tapRow(ListView list, String text) {
        // Rows appear only after their load, so the row is polled for, then clicked with its real
        // position and id.
        waitUntil(() -> row(list, text) != null);
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, String text) {
        // Only attached child views are searched, so a row scrolled out of view returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Titles of the topic rows shown. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (View view : views(list, TextView.class)) {
            // Matching on the title id skips other texts in the rows and in any header or footer.
            if (view.getId() == R.id.topictitle) {
                titles.add(((TextView) view).getText().toString());
            }
        }
        return titles;
    }

    /** Long-presses the row at this list position; the context menu dialog. */
    private static AlertDialog longPress(ListView list, int position) {
        ShadowAlertDialog.reset();
        // getChildAt counts attached rows only, so the adapter position is offset by the first
        // visible position.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // The dialog's adapter items are MenuItem objects, so each title is read from them.
        Adapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return items;
    }

    private List<String> subscribedIds() {
        List<String> ids = new ArrayList<>();
        // A single request for up to 20 subscribed topics.
        for (TopicRecord topic : app.forumManager.getSubscribedTopics(FORUM, 0, 20)) {
            ids.add(topic.topicId);
        }
        // Natural ordering makes the comparison independent of the order the server returns.
        ids.sort(null);
        return ids;
    }

    private static MenuItem newThreadItem(MainActivity activity) {
        // Idling first lets any pending menu rebuild after a mode change finish before the item is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(R.id.menu_new_thread);
    }

    private Intent assertSignInStarted() {
        // Sign-in is started through the application, hence its shadow; the module id must travel
        // with it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private static IntentForResult assertNewTopicStarted(MainActivity activity) {
        // The form is started for a result from the activity, with the forum id as a string extra.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("3", started.intent.getStringExtra("ARG_FORUM_ID"));
        return started;
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static Bundle userArgs(String user) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", FORUM);
        args.putString("ARG_USER_NAME", user);
        return args;
    }

    /** Shows the fragment in the forum root's topic frame, as the browse menu opens its screens. */
    private static void host(ForumRootFragment root, Fragment fragment) {
        root.getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment)
                .addToBackStack(null).commit();
        // Running pending transactions and idling lets the fragment build its view and begin
        // loading before callers poll.
        root.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Titles of the tab's topic page in this mode, once loaded; the page has no loading footer. */
    private static List<String> pageTitles(ForumProfileTabFragment tab, DisplayMode mode) {
        // Idling after a page change lets the pager attach the page before its fragments are
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda hand the found list back out.
        ListView[] list = new ListView[1];
        waitUntil(() -> {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                // A page matches by display mode only once it has a view; if several match, the
                // last one wins.
                if (page.getArguments().getSerializable("ARG_DISPLAY_MODE") == mode && page.getView() != null) {
                    list[0] = page.getView().findViewById(R.id.list);
                }
            }
            return list[0] != null && !titles(list[0]).isEmpty();
        });
        // No footer shows that the page loads the member's topics at once, without paging.
        assertEquals(0, list[0].getFooterViewsCount());
        return titles(list[0]);
    }
}
