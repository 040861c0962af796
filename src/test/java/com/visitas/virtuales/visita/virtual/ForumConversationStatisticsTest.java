/*
 * Drives the Forum tab's conversation and statistics screens against the stub forum server set up
 * by the base class. Each screen is opened from the browse menu, and the tests assert on the list
 * adapter, toasts, started intents and shared preferences. Loads finish off the main thread, so
 * every check first polls with waitUntil. Some tests repoint the module URL mid-test, at a closed
 * port or a one-off HttpServer, to drive the failure and partial-answer paths. The settings test
 * also follows a stored signature into the body of a posted topic.
 */
package com.visitas.virtuales.visita.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.forum.profile.ForumConversationFragment;
import app.forum.profile.ForumRootFragment;
import app.forum.profile.ForumStatisticsFragment;

public class ForumConversationStatisticsTest extends AppTestCase {

    /**
     * Assigned by openFromMenu; tintOf and the tests' shadow calls read it, so openFromMenu must
     * run first.
     */
    private MainActivity activity;

    /** Selects a browse menu item of the Forum tab; returns what the topic frame then shows. */
    private <T extends androidx.fragment.app.Fragment> T openFromMenu(int itemId) {
        // Each call launches a fresh MainActivity, and openForumTab waits until the browse frame
        // holds a fragment before the menu item is clicked.
        activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        shadowOf(activity).clickMenuItem(itemId);
        // shown() runs pending fragment transactions first, so the fragment the menu item
        // committed is found at once; the cast to T is unchecked and is only tested at the
        // caller's assignment.
        return shown(root, R.id.forum_topic_root_frame);
    }

    private static void waitForList(ForumConversationFragment list, int count) {
        // The null check is needed because the adapter exists only once the fragment has built it;
        // the count then grows as loads finish, within waitUntil's ten-second limit.
        waitUntil(() -> list.adapter != null && list.adapter.getCount() == count);
    }

    /** The tint a menu icon was given (its drawable's tint list). */
    private int tintOf(int itemId) {
        // The tint is not read through a public getter: the icon's constant state is taken and its
        // mTint field is read by reflection.
        Object state = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getIcon().getConstantState();
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    // alice's conversations listed; a tap hands the row to the host; menu icons contrast the dark bar.
    @Test
    public void conversationsListOpenAndIconTint() {
        // Signing in before the screen opens lets the very first load list the member's two
        // conversations.
        signIn("alice", "alice123");
        ForumConversationFragment list = openFromMenu(R.id.menu_forum_conversations);
        waitForList(list, 2);
        assertEquals("Photo permissions", list.adapter.getItem(0).title);

        // A null view and id 0 still select position 1, the second row; the host then records
        // conversation 202 as current and starts a VIEW intent for its URL under the stub server.
        list.listView.performItemClick(null, 1, 0);
        assertEquals("202", app.forumState.conversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + server.url() + "conversation/202", view.getAction() + " " + view.getDataString());

        // White on both icons is the contrast the test expects against the dark toolbar.
        assertEquals(Color.WHITE, tintOf(R.id.menu_refresh));
        assertEquals(Color.WHITE, tintOf(R.id.menu_new_conversation));
    }

    // new conversation is started by the fragment; its result RESULT_FIRST_USER reloads the list; unknown recipient -> message.
    @Test
    public void newConversationResultReloadsList() {
        signIn("alice", "alice123");
        ForumConversationFragment list = openFromMenu(R.id.menu_forum_conversations);
        waitForList(list, 2);
        // The fragment starts the form for a result, so the reply is later delivered through the
        // activity with the same intent.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The module id travels as a long extra; the default of 0 would show that it was absent.
        assertEquals(FORUM, started.intent.getLongExtra("ARG_MODULE_ID", 0));

        // The form runs as its own activity, built from the captured intent rather than hosted by
        // MainActivity.
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        // An unknown recipient leaves the form open and toasts the server's message. The second
        // send, to a known member, finishes the form with result code 1, which equals
        // RESULT_FIRST_USER.
        send(form, "nobody");
        waitUntil(() -> "No member named \"nobody\".".equals(ShadowToast.getTextOfLatestToast()));
        send(form, "bob");
        waitUntil(form::isFinishing);
        assertEquals(1, shadowOf(form).getResultCode());

        // Passing the result back makes the list reload, and the new conversation heads it, taking
        // the count from 2 to 3.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        waitForList(list, 3);
        assertEquals("Museum tickets", list.adapter.getItem(0).title);
    }

    // Paging: a failed next page keeps the rows shown, and its loading footer takes no tap
    @Test
    public void failedNextPageKeepsConversations() throws Exception {
        signIn("alice", "alice123");
        // 18 created plus the 2 already there give the 20 rows the first load must show, so
        // reaching the end asks for a next page.
        for (int i = 0; i < 18; i++) {
            app.forumManager.newConversation(FORUM, "bob", "Note " + i, "Hello");
        }
        ForumConversationFragment list = openFromMenu(R.id.menu_forum_conversations);
        waitForList(list, 20);
        // The module is cut off only after the first page has loaded, so just the next-page
        // request fails.
        cutOff();
        // Selecting the last position scrolls to the end, which triggers the next-page load that
        // now ends in the standard error toast.
        list.listView.setSelection(list.listView.getCount() - 1);
        waitUntil(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list.listView.isShown());
        // tapFooter first asserts that the footer is the last visible row; no current conversation
        // afterwards shows the tap was not taken as a row selection.
        tapFooter(list.listView);
        assertNull(app.forumState.conversation);
    }

    /**
     * Only the recipient changes between calls, so a second call resends from the same open form
     * with the same subject and body.
     */
    private static void send(Activity form, String recipient) {
        ((TextView) form.findViewById(R.id.new_conversation_recipient)).setText(recipient);
        ((TextView) form.findViewById(R.id.new_conversation_subject)).setText("Museum tickets");
        ((TextView) form.findViewById(R.id.new_conversation_body)).setText("Who wants one?");
        form.findViewById(R.id.new_conversation_send).performClick();
    }

    // Guest: the list shows the server's message and the empty view; new conversation goes to sign-in.
    @Test
    public void guestConversationsAskToSignIn() {
        // There is no sign-in here, so the request goes out as a guest and the server answers with
        // its sign-in message.
        ForumConversationFragment list = openFromMenu(R.id.menu_forum_conversations);
        waitUntil(() -> list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("Please sign in.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in screen is started through the application context, so the application's
        // shadow is checked, not the activity's.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // statistics card rows; refresh reloads (DecimalFormat grouping, null counts skipped); server gone -> empty view.
    @Test
    public void statisticsCardRefreshAndFailure() throws Exception {
        ForumStatisticsFragment stats = openFromMenu(R.id.menu_forum_statistics);
        waitUntil(() -> stats.statisticsCard.getVisibility() == View.VISIBLE);
        // Only the first three rows are compared; cardRows comes from ForumProfileTest and reads
        // each row as label=value.
        assertEquals(Arrays.asList("Threads=7", "Posts=14", "Members=3"), ForumProfileTest.cardRows(stats.statisticsCard).subList(0, 3));

        // This server binds an ephemeral loopback port and answers every path with statistics that
        // hold only a thread count.
        HttpServer partial = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // UTF-8 bytes are used so the length given to sendResponseHeaders matches the body
        // exactly.
        byte[] answer = "{\"success\":true,\"statistics\":{\"threads\":1234567}}".getBytes("UTF-8");
        partial.createContext("/", ex -> {
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        partial.start();
        app.forumManager.getForumModule(FORUM).url = "http://127.0.0.1:" + partial.getAddress().getPort() + "/";
        // The refresh reads from the new URL. Counts absent from the answer give no row, leaving
        // one, and 1234567 is shown with grouping as 1,234,567.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> ForumProfileTest.cardRows(stats.statisticsCard).size() == 1);
        assertEquals("Threads=1,234,567", ForumProfileTest.cardRows(stats.statisticsCard).get(0));

        // With the server stopped, the next refresh fails, so the card hides and the empty view
        // shows.
        partial.stop(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> stats.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, stats.statisticsCard.getVisibility());
    }

    // Dark theme: the statistics screen uses the _dark layouts and colours.
    @Test
    public void darkThemeStatistics() {
        // The flag is set before startMain runs, so the screen is created with the dark theme from
        // the start.
        app.themeManager.getThemeSettings().DarkTheme = true;
        ForumStatisticsFragment stats = openFromMenu(R.id.menu_forum_statistics);
        waitUntil(() -> stats.statisticsCard.getVisibility() == View.VISIBLE);
        // The cast requires the fragment's root background to be a plain ColorDrawable.
        assertEquals(app.getColor(R.color.main_background_dark), ((ColorDrawable) stats.getView().getBackground()).getColor());
        TextView value = stats.statisticsCard.findViewById(R.id.row_value);
        assertEquals(app.getColor(R.color.theme_dark_footer), value.getCurrentTextColor());
    }

    // browse menu "Settings" opens the module's settings under its title bar; the signature is stored under its
    // module key, shows there when the settings open again, and ends the body of the next topic posted there.
    @Test
    public void settingsSignatureStoredPerModule() {
        // The return value is ignored because the settings item starts an activity instead of
        // filling the topic frame.
        openFromMenu(R.id.menu_forum_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ForumSettingsActivity settings = Robolectric.buildActivity(ForumSettingsActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.screen_forum_settings), settings.getSupportActionBar().getTitle().toString());
        signature(settings).setText("Cheers, Ana");
        // The whole default preferences map is compared, so it must hold just this key, whose
        // suffix 3 is the forum module id.
        assertEquals("{FORUM_SETTINGS_SIGNATURE_3=Cheers, Ana}", PreferenceManager.getDefaultSharedPreferences(app).getAll().toString());
        // A second settings screen built from the same intent must read the stored value back.
        assertEquals("Cheers, Ana", signature(Robolectric.buildActivity(ForumSettingsActivity.class, intent).setup().get()).getText());

        signIn("alice", "alice123");
        // The forum id goes in as the string "3", unlike the long module id.
        Intent post = new Intent(app, ForumNewTopicActivity.class).putExtra("ARG_MODULE_ID", FORUM).putExtra("ARG_FORUM_ID", "3");
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        ((TextView) form.findViewById(R.id.new_topic_subject)).setText("Hello");
        ((TextView) form.findViewById(R.id.new_topic_body)).setText("First post.");
        form.findViewById(R.id.new_topic_send).performClick();
        waitUntil(form::isFinishing);
        // Reading the latest topic back from the server shows the body was sent with a blank line
        // and the stored signature appended.
        assertEquals("First post.\n\nCheers, Ana", app.forumManager.getLatestTopics(FORUM, 0, 1).get(0).shortContent);
    }

    /**
     * Expects a framework PreferenceFragment in android.R.id.content with the signature as its
     * first preference.
     */
    private static EditTextPreference signature(ForumSettingsActivity settings) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (EditTextPreference) fragment.getPreferenceScreen().getPreference(0);
    }
}
