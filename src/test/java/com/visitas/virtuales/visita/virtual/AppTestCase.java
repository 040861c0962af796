package com.visitas.virtuales.visita.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.BottomBar;

import forum.StubForumServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.forum.profile.ForumRootFragment;

/** Starts the stub forum server on a free loopback port and points the forum module (id 3) at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
    protected static final long FORUM = 3;
    protected StubForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new StubForumServer(new File("stubs/forum-data.json")).start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.moduleManager.getModule(FORUM).url = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the forum module at a loopback port that nothing listens on, so its calls fail. */
    protected void cutOff() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            app.forumManager.getForumModule(FORUM).url = "http://127.0.0.1:" + free.getLocalPort() + "/";
        }
    }

    /** Taps the loading footer of a list scrolled to its end, as a finger does. */
    protected static void tapFooter(ListView list) {
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        View footer = list.getChildAt(list.getChildCount() - 1);
        float x = footer.getWidth() / 2f, y = (footer.getTop() + footer.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds; background loads run on their own threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Signs in on the forum module, as the sign-in screen does. */
    protected void signIn(String user, String password) {
        app.forumManager.getForumModule(FORUM);
        app.forumManager.login(user, password);
    }

    /** Taps the bottom bar tab with this title. */
    protected static void tapTab(MainActivity activity, String title) {
        BottomBar bar = activity.findViewById(R.id.bottom_bar);
        for (View tab : views(bar, TextView.class)) {
            if (title.contentEquals(((TextView) tab).getText())) {
                tab.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The forum tab's root fragment, once the forum tree is listed. */
    protected static ForumRootFragment openForumTab(MainActivity activity) {
        tapTab(activity, "Forum");
        ForumRootFragment root = (ForumRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitUntil(() -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) != null);
        return root;
    }

    /** The fragment shown in the forum root's frame. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(ForumRootFragment root, int frameId) {
        root.getChildFragmentManager().executePendingTransactions();
        return (T) root.getChildFragmentManager().findFragmentById(frameId);
    }

    /** Every shown view of the given class under root, in tree order. */
    protected static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Texts of the shown TextViews under root, in tree order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, TextView.class)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }
}
