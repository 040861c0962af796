/*
 * Robolectric tests drive MainActivity through the forum tab against a StubForumServer. Each test
 * opens the tab, picks browse rows or options-menu modes, waits for the child fragment in the
 * browse or topic frame to show its list or empty view, and reads the row titles back from the
 * adapter. The helpers loaded, list, rows and tap form that chain; tap finds a row by its title
 * through rows and then adds the header count to get the list position. One test puts a local
 * HttpServer proxy in front of the stub to splice extra topics into its replies. useData replaces
 * the stub with one built from inline data and points the forum module at it.
 */
package com.visitas.virtuales.visita.virtual;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.fragment.HomeFragment;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.sun.net.httpserver.HttpServer;

import forum.StubForumServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.forum.profile.ForumBrowseFragment;
import app.forum.profile.ForumRootFragment;
import app.forum.profile.ForumTopicFragment;

public class ForumTopicListTest extends AppTestCase {
    /**
     * Frame ids of the root fragment's two child containers: BROWSE holds the forum tree and
     * TOPICS a topic list, and loaded takes one of them to pick the fragment to wait for.
     */
    private static final int BROWSE = R.id.forum_browse_root_frame, TOPICS = R.id.forum_topic_root_frame;

    @Test // starts on Home with one tab per module; a topic list's scroll up hides toolbar and bottom bar, down shows them
    public void startsOnHomeAndTopicListScrollTogglesBars() {
        MainActivity activity = startMain();
        // Bottom bar labels in order, one per module, checked before any tab is opened.
        assertEquals(asList("Home", "Explore", "Forum"), texts(activity.findViewById(R.id.bottom_bar)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        ForumRootFragment root = openForumTab(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_forum_timeline);
        ForumTopicFragment topics = loaded(root, TOPICS);
        // The scroll direction passed in decides the bars: UP hides both the toolbar and the
        // bottom bar, and DOWN shows both again, so the two calls cover each branch.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, app.bottomBar.getVisibility());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, app.bottomBar.getVisibility());
    }

    @Test // the forum tab shows the forum tree in the browse frame and binds a new resume listener on each resume
    public void forumTabListsTreeAndRebindsResumeListener() throws Exception {
        // A controller is used instead of startMain so that the test can drive pause and resume
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ForumRootFragment root = openForumTab(controller.get());
        assertTrue(shown(root, BROWSE) instanceof ForumBrowseFragment);
        assertEquals(asList("Community", "Travel Talk"), rows(list(loaded(root, BROWSE))));
        // The listener field is private, so it is read by reflection; renaming the field makes
        // this test fail with NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("resumeListener");
        field.setAccessible(true);
        Object first = field.get(controller.get());
        assertNotNull(first);
        // After pause and resume the field holds a non-null object that differs from the first, so
        // the listener is rebuilt rather than reused.
        controller.pause().resume();
        assertNotNull(field.get(controller.get()));
        assertNotSame(first, field.get(controller.get()));
    }

    @Test // page 0 shows announcements, then sticky topics (each list reversed, deleted ones left out), then the others
    public void browsePutsPinnedTopicsFirst() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            // Forwards the request path, without its leading slash, to the stub server and reads
            // the whole reply as UTF-8.
            String body = new String(new URL(server.url() + uri.substring(1)).openStream().readAllBytes(), UTF_8);
            // The extras depend on the kind query parameter: ANN adds one announcement, TOP adds
            // one sticky and one deleted topic, and any other request passes through unchanged.
            String add = uri.contains("kind=ANN") ? "{'id':'91','forumId':'2','title':'Notice'},"
                    : uri.contains("kind=TOP") ? "{'id':'92','forumId':'2','title':'Pinned'},{'id':'93','title':'Gone','deleted':true}," : "";
            // Splices the extras at the front of the topics array. Single quotes become double
            // quotes so the fragment is JSON, and the trailing comma joins it to the stub's own
            // entries. The match needs the key written exactly as "topics":[ with no space.
            byte[] bytes = body.replace("\"topics\":[", "\"topics\":[" + add.replace('\'', '"')).getBytes(UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        proxy.start();
        // Points the forum module at the proxy before the tab opens, so the forum requests of this
        // test go through it.
        app.moduleManager.getModule(FORUM).url = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        ForumRootFragment root = openForumTab(startMain());
        tap(list(loaded(root, BROWSE)), "Community");
        tap(list(loaded(root, BROWSE)), "Announcements");
        List<String> rows = rows(list(loaded(root, TOPICS)));
        proxy.stop(0);
        // Because the spliced entries sit at the front of each reply, reversing puts Notice after
        // the stub's announcement and Pinned after its sticky topic, and the deleted Gone does not
        // appear.
        assertEquals(asList("Welcome to the forum", "Notice", "Forum rules", "Pinned", "Maintenance window on Sunday"), rows);
    }

    @Test // pages of 20 with a loading footer, more on scroll, pull and menu refresh restart paging at page 0, empty view, error toast
    public void browsePagesRefreshesAndShowsEmptyAndError() throws Exception {
        StringBuilder topics = new StringBuilder();
        // 25 topics in forum 10, so page 0 fills its 20 rows and a second page of 5 remains.
        for (int i = 0; i < 25; i++) {
            topics.append(",{'id':'").append(100 + i).append("','forumId':'10','authorId':'1','title':'T").append(i).append("'}");
        }
        // Forum 11 has no topics, which feeds the empty-view check at the end.
        useData("'forums':[{'id':'10','name':'Big'},{'id':'11','name':'Empty'}],'topics':[" + topics.substring(1) + "]");
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        tap(list(loaded(root, BROWSE)), "Big");
        ForumTopicFragment big = loaded(root, TOPICS);
        ListView list = list(big);
        assertPageZero(list);
        // Pull-to-refresh and the menu refresh must each go back to page 0 instead of appending.
        big.onRefresh();
        assertPageZero(list(loaded(root, TOPICS)));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertPageZero(list(loaded(root, TOPICS)));
        cutOff(); // a failed next page keeps the rows, its footer takes no tap, and the next scroll pages again
        // Selecting the last position, the footer, starts the next-page load, which fails here.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so that later toast checks see only new toasts.
        ShadowToast.reset();
        assertTrue(list.isShown());
        // A tap on the failed footer must not select a topic, so selectedTopic stays null.
        tapFooter(list);
        assertNull(app.forumState.selectedTopic);
        // With the url restored, the next scroll loads the second page for real.
        app.forumManager.getForumModule(FORUM).url = server.url();
        list.setSelection(list.getCount() - 1);
        // An adapter count of 26 is one header plus 25 rows; the footer is dropped once the last
        // page is in.
        waitUntil(() -> list.getAdapter().getCount() == 1 + 25); // header and 25 rows, footer gone
        assertEquals("T24", rows(list).get(24));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // a reload after the last page pages again
        // A menu refresh after the last page shrinks the list back to 20 rows, and the scroll
        // below loads the remaining 5 again.
        waitUntil(() -> rows(list).size() == 20);
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> list.getAdapter().getCount() == 1 + 25);

        // Back returns to the forum tree so the other forum can be opened.
        activity.onBackPressed();
        tap(list(loaded(root, BROWSE)), "Empty");
        ForumTopicFragment empty = loaded(root, TOPICS);
        // A forum with no topics shows the empty view, not an error.
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.empty).getVisibility());
        // With the stub stopped, the refresh fails and must show the standard error toast.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test // Timeline, Unread, Participated and Subscribed lists; a subscribed leaf forum row opens its topics
    public void topicModesForSignedInUser() {
        signIn("alice", "alice123");
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        // Each mode call backs out to the tree first, so every list comes from a fresh topic
        // fragment.
        assertEquals(asList("Tour of the Alhambra", "Cannot upload photos", "Best museums with online tours",
                "Maintenance window on Sunday", "How do I change my avatar?", "Forum rules", "Welcome to the forum"),
                mode(activity, root, R.id.menu_forum_timeline));
        assertEquals(asList("Cannot upload photos", "Best museums with online tours"), mode(activity, root, R.id.menu_forum_unread));
        assertEquals(asList("Tour of the Alhambra", "Cannot upload photos", "Best museums with online tours", "Forum rules",
                "Welcome to the forum"), mode(activity, root, R.id.menu_forum_participated));
        // The subscribed list puts the subscribed forum row Virtual Tours ahead of the subscribed
        // topics.
        assertEquals(asList("Virtual Tours", "Cannot upload photos", "Best museums with online tours"),
                mode(activity, root, R.id.menu_forum_subscribed));
        // Back-stack depth before the tap, so the test can check that opening the forum adds
        // exactly one entry.
        int depth = root.getChildFragmentManager().getBackStackEntryCount();
        tap(list(loaded(root, TOPICS)), "Virtual Tours");
        assertEquals(asList("Tour of the Alhambra"), rows(list(loaded(root, TOPICS))));
        assertEquals(depth + 1, root.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test // a subscribed forum row of a forum with sub-forums opens the browse list of its sub-forums
    public void subscribedParentForumOpensBrowseList() throws Exception {
        // User u is subscribed to forum 12, whose child is forum 13, so the subscribed list holds
        // only Parent.
        useData("'forums':[{'id':'12','name':'Parent'},{'id':'13','parentId':'12','name':'Child'}],'topics':[]");
        signIn("u", "p");
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        assertEquals(asList("Parent"), mode(activity, root, R.id.menu_forum_subscribed));
        tap(list(loaded(root, TOPICS)), "Parent");
        ForumBrowseFragment browse = loaded(root, BROWSE);
        assertEquals(asList("Child"), rows(list(browse)));
        // The newest back-stack entry is named after the browse fragment, so the parent row opened
        // a browse list rather than a topic list.
        assertEquals("ForumBrowseFragment", root.getChildFragmentManager()
                .getBackStackEntryAt(root.getChildFragmentManager().getBackStackEntryCount() - 1).getName());
    }

    @Test // a tapped topic row (list position less the header) is stored and its web page opened
    public void tappingTopicOpensItsPage() {
        MainActivity activity = startMain();
        ForumRootFragment root = openForumTab(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_forum_timeline);
        ListView list = list(loaded(root, TOPICS));
        tap(list, "Cannot upload photos");
        // Stored topic id 104 and the view intent for topic/104 must agree.
        assertEquals("104", app.forumState.selectedTopic.topicId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL is the forum base url followed by topic/ and the topic id.
        assertEquals(server.url() + "topic/104", intent.getDataString());
    }

    /** Restarts the server on data with user u/p (subscribed to forum 12) and the given forums and topics. */
    private void useData(String forumsAndTopics) throws Exception {
        // Stops the current stub before building a new one from the given data.
        server.stop();
        // The data is written with single quotes and turned into JSON by swapping them for double
        // quotes.
        server = new StubForumServer(("{'users':[{'id':'1','userName':'u','password':'p','subscribedForums':['12']}],"
                + forumsAndTopics + "}").replace('\'', '"')).start(0);
        // Points the forum module at the new stub so later requests reach it.
        app.moduleManager.getModule(FORUM).url = server.url();
    }

    /**
     * Checks page 0 of forum Big: 20 rows starting at T0, with the loading footer still attached.
     */
    private static void assertPageZero(ListView list) {
        List<String> rows = rows(list);
        assertEquals(20, rows.size());
        assertEquals("T0", rows.get(0));
        assertEquals(1, list.getFooterViewsCount());
    }

    /** Goes back to the forum tree and opens a topic list from its options menu; returns its rows. */
    private static List<String> mode(MainActivity activity, ForumRootFragment root, int menuId) {
        // Back is pressed only when something is stacked over the tree, so the menu click always
        // acts from the tree.
        if (root.getChildFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
        }
        shadowOf(activity).clickMenuItem(menuId);
        return rows(list(loaded(root, TOPICS)));
    }

    /** The fragment in the frame once its list or empty view shows. */
    private static <T extends Fragment> T loaded(ForumRootFragment root, int frame) {
        // Polls until the frame holds a fragment whose view shows one of four views: the topic
        // list, the topic empty view, the browse list or the browse empty view.
        waitUntil(() -> {
            Fragment f = shown(root, frame);
            View v = f == null ? null : f.getView();
            return v != null && (shows(v, R.id.list) || shows(v, R.id.empty) || shows(v, R.id.forum_list) || shows(v, R.id.browse_empty));
        });
        // The generic return lets callers assign the result to ForumTopicFragment or
        // ForumBrowseFragment without a cast; a wrong type fails with ClassCastException at the
        // caller.
        return shown(root, frame);
    }

    private static boolean shows(View root, int id) {
        View view = root.findViewById(id);
        // A view that is missing, INVISIBLE or GONE counts as not shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static ListView list(Fragment fragment) {
        View list = fragment.getView().findViewById(R.id.list);
        // Topic lists use the id list and the browse tree uses forum_list; the first one found
        // wins.
        return (ListView) (list != null ? list : fragment.getView().findViewById(R.id.forum_list));
    }

    /** Titles of the rows between header and footer, as the adapter draws them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Skips header positions at the start and footer positions at the end, so with one header,
        // 20 rows and one footer it reads positions 1 to 20.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Asks the adapter for a new view instead of reading on-screen children, so rows
            // scrolled out of sight are still read.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.topictitle);
            // Topic rows carry topictitle and forum rows carry title.
            rows.add(String.valueOf((title != null ? title : (TextView) row.findViewById(R.id.title)).getText()));
        }
        return rows;
    }

    private static void tap(ListView list, String title) {
        // The row index plus the header count gives the list position; for example the third row,
        // index 2, with one header is position 3.
        int position = list.getHeaderViewsCount() + rows(list).indexOf(title);
        // Clicks with a freshly built row view, its position and the adapter's item id, which is
        // what the item click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }
}
