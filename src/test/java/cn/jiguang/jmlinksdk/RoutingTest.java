/*
 * Drives JMlinkInterfaceImpl's routing on an SDK that start() initialises against a local
 * LinkServer, and checks what callbacks, response listeners, started activities and stored params
 * receive. Callback arguments collect in calls, which each test compares whole against the
 * expected sequence. Tests that route more than once send the later links through nextSdk objects.
 * uriParserRules calls UriParser's static helpers directly.
 */
package cn.jiguang.jmlinksdk;

import static cn.jiguang.jmlinksdk.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;
import cn.jiguang.jmlinksdk.api.annotation.JMLinkRouter;
import cn.jiguang.jmlinksdk.api.annotation.MLinkDefaultRouter;
import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.core.UriParser;
import cn.jiguang.jmlinksdk.models.JMLinkResult;
import cn.jiguang.jmlinksdk.models.PreDealResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import linkserver.LinkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * annotatedActivitiesAreStarted adds this to the shadow package manager; after
     * registerWithAnnotation, a link with mw_mk=detail starts it.
     */
    @JMLinkRouter(keys = "detail")
    public static class DetailActivity extends Activity {
    }

    @MLinkDefaultRouter
    public static class HomeActivity extends Activity {
    }

    private LinkServer server;
    private JMlinkInterfaceImpl sdk;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new LinkServer("app-key");
        // These are set before startSdk, which waits until the SDK has stored a config version, so
        // the config the SDK fetches carries these flags.
        server.config.put("schemeTag", 1).put("linkTag", 1).put("clip", 1).put("replay", 1);
        sdk = startSdk(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Another SDK object on the same app: routes within a second of the last are refused. */
    private static JMlinkInterfaceImpl nextSdk() {
        JMlinkInterfaceImpl next = new JMlinkInterfaceImpl();
        next.init(app());
        return next;
    }

    @Test
    public void keyedRouteReachesItsCallbackAndTheResponse() {
        List<JMLinkResponseObj> responses = new ArrayList<>();
        sdk.registerDefault((params, uri) -> calls.add("default"));
        sdk.register("detail", (params, uri) -> calls.add(List.of(new HashMap<>(params), uri)));
        sdk.register(responses::add);
        Uri link = Uri.parse("myapp://open?mw_mk=detail&id=42&mw_cp_from=ad&mw_dynp_inviter=7");
        sdk.router(link);
        // Tracing the link: mw_cp_from=ad becomes from=ad, mw_dynp_inviter is dropped and mw_mk
        // leaves the params. The uri handed to the callback loses the mw_cp_ and mw_dynp_ parts
        // but keeps mw_mk.
        assertEquals(List.of(List.of(Map.of("id", "42", "from", "ad"),
                Uri.parse("myapp://open?mw_mk=detail&id=42"))), calls);
        // The listener's paramMap keeps mw_mk, still without the mw_dynp_ value, and its uri is
        // the link as routed.
        assertEquals(Map.of("id", "42", "from", "ad", "mw_mk", "detail"), responses.get(0).paramMap);
        assertEquals(link, responses.get(0).uri);
        assertEquals(JMLinkResponseObj.Source.SCHEME, responses.get(0).source);
    }

    @Test
    public void defaultRouteAndUnregister() {
        sdk.registerDefault((params, uri) -> calls.add(params));
        sdk.router(Uri.parse("myapp://open?x=1"));
        JMlinkInterfaceImpl next = nextSdk();
        next.register("detail", (params, uri) -> calls.add("detail"));
        next.registerDefault((params, uri) -> calls.add(params));
        next.unregister("detail");
        // With detail unregistered, the link falls to the default callback, whose params keep
        // mw_mk.
        next.router(Uri.parse("myapp://open?mw_mk=detail&y=2"));
        assertEquals(List.of(Map.of("x", "1"), Map.of("mw_mk", "detail", "y", "2")), calls);
        JMlinkInterfaceImpl bare = nextSdk();
        bare.registerDefault((params, uri) -> calls.add(params));
        bare.unregisterDefault();
        bare.router(Uri.parse("myapp://open?z=3"));
        // No callback remains after unregisterDefault, so z=3 adds nothing and only a log line
        // reports it.
        assertEquals(2, calls.size());
        assertTrue(ShadowLog.getLogsForTag("JMlinkInterfaceImpl").stream()
                .anyMatch(log -> log.msg.contains("must be called before the router method")));
        assertThrows(JMLinkException.class, () -> bare.register(null, (params, uri) -> { }));
    }

    @Test
    public void appLinkRoutesLikeASchemeLink() {
        sdk.registerDefault((params, uri) -> calls.add("default"));
        sdk.register("detail", (params, uri) -> calls.add(params));
        // An https link with mw_mk goes to the keyed callback under the same rules, giving just
        // id=5.
        sdk.router(Uri.parse("https://shop.com/p?mw_mk=detail&id=5"));
        assertEquals(List.of(Map.of("id", "5")), calls);
    }

    @Test
    public void annotatedActivitiesAreStarted() {
        for (Class<?> activity : new Class<?>[]{DetailActivity.class, HomeActivity.class}) {
            ActivityInfo info = new ActivityInfo();
            info.name = activity.getName();
            info.packageName = app().getPackageName();
            shadowOf(app().getPackageManager()).addOrUpdateActivity(info);
        }
        sdk.registerWithAnnotation();
        sdk.router(Uri.parse("myapp://open?mw_mk=detail&id=42"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("id"));
        // The start is recorded on the application rather than on an Activity, and Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // This object never called registerWithAnnotation, yet it is expected to start the
        // annotated default activity.
        nextSdk().router(Uri.parse("myapp://open?x=1"));
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("x"));
    }

    @Test
    public void linkParamsAreStored() {
        sdk.registerDefault((params, uri) -> { });
        sdk.router(Uri.parse("myapp://open?mw_mk=detail&mw_slk=s&mw_tk=t&mw_ck=c&mw_mlink_appid=a"));
        assertEquals("detail", sdk.getParam("mw_mk"));
        // mw_mlink_appid is not among the stored params when mw_ck is given.
        assertEquals(Map.of("mw_mk", "detail", "mw_slk", "s", "mw_ck", "c", "mw_tk", "t"), sdk.getParams());
        JMlinkInterfaceImpl next = nextSdk();
        next.registerDefault((params, uri) -> { });
        next.router(Uri.parse("myapp://open?mw_mk=other&mw_mlink_appid=a"));
        // Without mw_ck, the mw_mlink_appid value a is stored under mw_ck.
        assertEquals(Map.of("mw_mk", "other", "mw_ck", "a"), next.getParams());
    }

    @Test
    public void throttleAndRouterV2() throws Exception {
        sdk.registerDefault((params, uri) -> calls.add(params));
        sdk.routerV2(Uri.parse("myapp://open?mw_mk=k&a=1"));
        assertFalse(sdk.needRouter());
        sdk.router(Uri.parse("myapp://open?mw_mk=k&a=2"));
        // This router call comes within a second of routerV2 on the same object, so a=2 never
        // reaches the callback.
        assertEquals(List.of(Map.of("mw_mk", "k", "a", "1")), calls);
        nextSdk().routerV2(Uri.parse("mailto:x"));
        // mailto:x has no mw_mk. Such a routerV2 call is expected to send a REPLAY_PATH request,
        // which idleUntil waits for.
        assertTrue(idleUntil(() -> server.requests.contains(ApiPaths.REPLAY_PATH)));
    }

    @Test
    public void uriParserRules() {
        PreDealResult pre = new PreDealResult();
        // preDeal moves each mw_cp_ and mw_dynp_ parameter into its own map without the prefix,
        // and keeps the rest of the query in order.
        UriParser.preDeal(Uri.parse("s://h/p?mw_cp_a=1&b=2&mw_dynp_c=3&mw_mk=k"), pre);
        assertEquals(Uri.parse("s://h/p?b=2&mw_mk=k"), pre.realUri);
        assertEquals(Map.of("a", "1"), pre.cpParams);
        assertEquals(Map.of("c", "3"), pre.dynpParams);

        // parse needs a non-empty mw_mk to set flag true, and its params leave mw_mk out.
        JMLinkResult result = UriParser.parse(pre.realUri);
        assertTrue(result.flag);
        assertEquals(Map.of("b", "2"), result.params);
        assertFalse(UriParser.parse(Uri.parse("s://h?mw_mk=&b=2")).flag);

        // parseQuery percent-decodes keys and values, so %26 stays inside the value, and a key
        // with no = maps to an empty string.
        assertEquals(Map.of("a b", "c&d", "e", ""), UriParser.parseQuery("a%20b=c%26d&e"));
        assertTrue(UriParser.parseQuery(null).isEmpty() && UriParser.parseQuery("").isEmpty());

        // On a shared key the link's value wins (a=link), and keys found only in the dpl uri are
        // added (b=dpl).
        JMLinkResult dpl = UriParser.parseDpl(Uri.parse("s://h?mw_mk=k&a=link"),
                Uri.parse("d://x?a=dpl&b=dpl"), "k", "k");
        assertTrue(dpl.flag);
        assertEquals(Map.of("a", "link", "b", "dpl"), dpl.params);
    }
}
