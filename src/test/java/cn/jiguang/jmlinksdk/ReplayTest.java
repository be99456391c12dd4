/*
 * Robolectric tests of deferred routing, clipboard replay and clipboard codes against a local
 * LinkServer whose config turns schemeTag, linkTag, clip and replay on. sdk() starts the SDK and
 * registers a handler that records each response's source and params in calls, and Outcome records
 * success or failure in the same list, so each test checks one ordered list together with the
 * server's counts of requests, events and wakes. ClipboardReader.reset runs before each test.
 */
package cn.jiguang.jmlinksdk;

import static cn.jiguang.jmlinksdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Looper;

import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;
import cn.jiguang.jmlinksdk.api.ReplayCallback;
import cn.jiguang.jmlinksdk.api.YYBCallback;
import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.core.clip.ClipboardReader;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import linkserver.LinkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

    private LinkServer server;
    /**
     * Ordered record of routes ("SOURCE {params}") and of Outcome results ("success" or "failed").
     */
    private final List<Object> calls = new ArrayList<>();

    /** Both a ReplayCallback and a YYBCallback that note the outcome. */
    private class Outcome implements ReplayCallback, YYBCallback {
        public void onSuccess() {
            calls.add("success");
        }

        public void onFailed() {
            calls.add("failed");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new LinkServer("app-key");
        server.config.put("schemeTag", 1).put("linkTag", 1).put("clip", 1).put("replay", 1);
        ClipboardReader.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JMlinkInterfaceImpl sdk() throws Exception {
        JMlinkInterfaceImpl sdk = startSdk(server);
        // TreeMap sorts params by key so the text is stable, for example REPLAY {id=7,
        // mw_mk=detail}.
        sdk.register((JMLinkResponseObj obj) -> calls.add(obj.source + " " + new TreeMap<>(obj.paramMap)));
        return sdk;
    }

    private static void copy(String text) {
        app().getSystemService(ClipboardManager.class)
                .setPrimaryClip(android.content.ClipData.newPlainText("", text));
    }

    private long count(String path) {
        // Counts how many times the server saw exactly this path.
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void deferredRouteOnFirstLaunch() throws Exception {
        String link = "myapp://open?mw_mk=detail&id=7";
        // Opens the server's click url with the link before the SDK starts; the first launch's
        // deferred router is then expected to route that link.
        new URL(server.baseUrl() + "/click?link=" + URLEncoder.encode(link, "UTF-8")).openStream().close();
        JMlinkInterfaceImpl sdk = sdk();
        sdk.deferredRouter();
        // One mi event and one REPLAY route to detail with id=7 are expected.
        assertTrue(idleUntil(() -> server.events.size() == 1));
        assertEquals(List.of("REPLAY {id=7, mw_mk=detail}"), calls);
        assertEquals("mi", server.events.get(0).getString("eventType"));
        // A second instance in the same run is still on the first launch and sends a second replay
        // request, which routes nothing.
        JMlinkInterfaceImpl noClick = new JMlinkInterfaceImpl();
        noClick.init(app());
        noClick.deferredRouter();
        assertTrue(idleUntil(() -> count(ApiPaths.REPLAY_PATH) == 2));
        // Further deferredRouter calls on either instance must send no more replay requests; the
        // wait is expected to run out, so its result is not asserted.
        noClick.deferredRouter();
        sdk.deferredRouter();
        idleUntil(() -> count(ApiPaths.REPLAY_PATH) > 2);
        assertEquals(2, count(ApiPaths.REPLAY_PATH));
        assertEquals(1, calls.size());
    }

    @Test
    public void laterRunDoesNotDeferAndAReplayWithNothingToReadEnds() throws Exception {
        // With replay off, the launched flag already set and clip reading turned off, both replay
        // and checkYYB are expected to end with failed and no replay request.
        server.config.put("replay", 0);
        JMlinkInterfaceImpl.appContext = app();
        LocalStorage.getInstance().setLaunched();
        JMlinkInterfaceImpl sdk = sdk();
        sdk.deferredRouter();
        sdk.enabledClip(false);
        sdk.replay(new Outcome());
        sdk.checkYYB(new Outcome());
        idleUntil(() -> calls.size() == 2);
        assertEquals(List.of("failed", "failed"), calls);
        assertEquals(0, count(ApiPaths.REPLAY_PATH));
    }

    @Test
    public void clipboardLinkIsWokenAndRouted() throws Exception {
        // The test expects a wake with id w1 and a route whose params no longer hold mw_wid.
        copy("myapp://open?mw_mk=detail&mw_wid=w1&id=3");
        JMlinkInterfaceImpl sdk = sdk();
        sdk.replay(new Outcome());
        assertTrue(idleUntil(() -> server.wakes.size() == 1));
        assertEquals("w1", server.wakes.get(0).getString("wakeId"));
        assertEquals(List.of("REPLAY {id=3, mw_mk=detail}", "success"), calls);
        // A link with mw_ot=1000 is expected to be refused, so replay on a new instance ends with
        // failed.
        copy("myapp://open?mw_mk=detail&mw_ot=1000&id=4");
        JMlinkInterfaceImpl expired = new JMlinkInterfaceImpl();
        expired.init(app());
        expired.replay(new Outcome());
        assertTrue(idleUntil(() -> calls.size() == 3));
        assertEquals("failed", calls.get(2));
    }

    @Test
    public void clipboardCodeIsMatchedByTheServer() throws Exception {
        server.codes.put("AB12cd", "myapp://open?mw_mk=detail&c=1");
        // A code between # marks is matched by the server, which maps AB12cd to the detail link
        // with c=1.
        copy("#AB12cd#");
        sdk().checkYYB(new Outcome());
        assertTrue(idleUntil(() -> calls.size() == 2));
        assertEquals(List.of("REPLAY {c=1, mw_mk=detail}", "success"), calls);
        // ZZ9 is unknown to the server, so replay on a new instance ends with failed.
        copy("#ZZ9#");
        JMlinkInterfaceImpl unknown = new JMlinkInterfaceImpl();
        unknown.init(app());
        unknown.replay(new Outcome());
        assertTrue(idleUntil(() -> calls.size() == 3));
        assertEquals("failed", calls.get(2));
    }

    @Test
    public void foregroundReadsACodeAgainAfterBackground() throws Exception {
        server.codes.put("Fg1", "myapp://open?mw_mk=detail&f=1");
        copy("#Fg1#");
        sdk();
        // Starting an activity is expected to read the clipboard code; stopping and starting it
        // again leads to a second code request.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(idleUntil(() -> calls.size() == 1));
        assertEquals("REPLAY {f=1, mw_mk=detail}", calls.get(0));
        activity.stop();
        activity.start();
        assertTrue(idleUntil(() -> count(ApiPaths.JMLINK_CODE_PATH) == 2));
    }

    @Test
    public void clipboardReaderRules() throws Exception {
        JMlinkInterfaceImpl.appContext = app();
        List<String> read = Collections.synchronizedList(new ArrayList<>());
        // Each text is copied and then read: a link with mw_mk reads as a link and embedded
        // #AB12cd# as a code; the same code alone then reads as null until reset, after which it
        // reads again; plain text and a link without mw_mk read as null.
        for (String text : new String[]{"myapp://o?mw_mk=k", "open it #AB12cd# now", "#AB12cd#", null,
                "plain text", "myapp://o?x=1"}) {
            if (text == null) {
                ClipboardReader.reset();
            } else {
                copy(text);
            }
            ClipboardReader.read(app(), clip -> read.add(clip == null ? null
                    : (clip.isCode() ? "code " : "link ") + clip.getContent()));
            // Idling the main looper lets the read callback run before the next text is copied.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("link myapp://o?mw_mk=k", "code AB12cd", null, "code AB12cd", null, null), read);
    }
}
