/*
 * Robolectric tests that run the SDK against a local LinkServer. startWith turns clip and replay
 * on, copies the given fields into the server's config, starts the SDK through startSdk and
 * registers a "real" route and a default route, both of which record into routed. Each test then
 * checks what LocalStorage holds, which paths the server saw and the order of routed results,
 * using idleUntil to wait for work that finishes asynchronously.
 */
package cn.jiguang.jmlinksdk;

import static cn.jiguang.jmlinksdk.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.net.Uri;

import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.core.network.request.RemoteRequest;
import cn.jiguang.jmlinksdk.core.network.request.SdkConfigRequest;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import linkserver.LinkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private LinkServer server;
    /**
     * The "real" handler adds a copy of its params and the default handler adds "default" followed
     * by its params, so the order shows which handler ran for each route.
     */
    private final List<Object> routed = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new LinkServer("app-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JMlinkInterfaceImpl startWith(String config) throws Exception {
        // clip and replay are set first, so a config string can still override them because its
        // fields are put afterwards.
        server.config.put("clip", 1).put("replay", 1);
        JSONObject served = new JSONObject(config);
        for (Iterator<String> names = served.keys(); names.hasNext(); ) {
            String name = names.next();
            server.config.put(name, served.get(name));
        }
        JMlinkInterfaceImpl sdk = startSdk(server);
        // A copy of params is recorded, so the record stays as it was at the time of the call.
        sdk.register("real", (params, uri) -> routed.add(new HashMap<>(params)));
        sdk.registerDefault((params, uri) -> routed.add("default" + params));
        return sdk;
    }

    @Test
    public void configFetchIsStoredAndRoutesFollowIt() throws Exception {
        // The stored config is expected to carry the server's base url, the expected version text
        // and a positive time; a scheme link whose mw_mk is "real" should route locally with only
        // a=1 and send no remote request.
        JMlinkInterfaceImpl sdk = startWith("{\"schemeTag\":1,\"linkTag\":1,\"domains\":[]}");
        JSONObject stored = new JSONObject(LocalStorage.getInstance().getSdkConfig());
        assertEquals(server.baseUrl(), stored.getString("url"));
        assertEquals("1.2.3", LocalStorage.getInstance().getConfigVersion());
        assertTrue(LocalStorage.getInstance().getConfigTime() > 0);
        sdk.router(Uri.parse("myapp://open?mw_mk=real&a=1"));
        assertEquals("{a=1}", routed.get(0).toString());
        assertFalse(server.requests.contains(ApiPaths.REMOTE_PATH));
    }

    @Test
    public void configOfAnotherAppKeyIsRefused() throws Exception {
        // Under another app key the stored config should stay as it was, the version stay unset
        // and the SDK log getSdkConfig onFail.
        giveAppKey("other-key");
        storeConfig(new JSONObject().put("url", server.baseUrl()).put("schemeTag", 3));
        String before = LocalStorage.getInstance().getSdkConfig();
        new JMlinkInterfaceImpl().init(app());
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("JMlinkInterfaceImpl").stream()
                .anyMatch(log -> log.msg.contains("getSdkConfig onFail"))));
        assertEquals(before, LocalStorage.getInstance().getSdkConfig());
        assertNull(LocalStorage.getInstance().getConfigVersion());
    }

    @Test
    public void schemeTag3AsksTheServer() throws Exception {
        server.links.put("myapp://open", "myapp://open?mw_mk=real&x=9");
        JMlinkInterfaceImpl sdk = startWith("{\"schemeTag\":3}");
        // An unknown path is expected to reach the default route with empty params.
        sdk.router(Uri.parse("myapp://unknown?mw_mk=k1"));
        assertTrue(idleUntil(() -> routed.size() == 1));
        // With the server stopped the remote call fails, and the link is expected to reach the
        // default route again.
        server.stop();
        sdk.router(Uri.parse("myapp://open?mw_mk=k1"));
        assertTrue(idleUntil(() -> routed.size() == 2));
        // With a fresh server and SDK the server's answer replaces the sent link, so "real"
        // receives x=9 and not y=2, giving [default{}, default{}, {x=9}].
        server = new LinkServer("app-key");
        server.links.put("myapp://open", "myapp://open?mw_mk=real&x=9");
        sdk = startWith("{\"schemeTag\":3}");
        sdk.router(Uri.parse("myapp://open?mw_mk=k1&y=2"));
        assertTrue(idleUntil(() -> routed.size() == 3));
        assertEquals("[default{}, default{}, {x=9}]", routed.toString());
    }

    @Test
    public void schemeTag2WithRemoteOffRoutesLocally() throws Exception {
        JMlinkInterfaceImpl sdk = startWith("{\"schemeTag\":2}");
        // mw_remote=0 keeps routing local under schemeTag 2, so b=2 reaches "real" and no remote
        // path is requested.
        sdk.router(Uri.parse("myapp://open?mw_mk=real&mw_remote=0&b=2"));
        assertEquals("[{b=2}]", routed.toString());
        assertFalse(server.requests.contains(ApiPaths.REMOTE_PATH));
    }

    @Test
    public void linkTag4SendsOnlyConfiguredDomainsToTheServer() throws Exception {
        server.links.put("https://go.shop.com/x", "myapp://open?mw_mk=real&via=server");
        JMlinkInterfaceImpl sdk = startWith("{\"linkTag\":4,\"domains\":[\"shop.com\"]}");
        // other.com is not shop.com or a subdomain of it, so the link is not sent to the server
        // and goes to the default route.
        sdk.router(Uri.parse("https://other.com/x?mw_mk=real"));
        assertEquals("[default{}]", routed.toString());
        // go.shop.com is a subdomain of shop.com, so it is sent to the server and its answer is
        // routed with via=server.
        sdk.router(Uri.parse("https://go.shop.com/x?mw_mk=real"));
        assertTrue(idleUntil(() -> routed.size() == 2));
        assertEquals("{via=server}", routed.get(1).toString());
        JMlinkInterfaceImpl local = startWith("{\"linkTag\":4,\"domains\":[\"shop.com\"]}");
        // This link adds mw_slk and is expected to route locally to "real", giving z=3 as the
        // third record.
        local.router(Uri.parse("https://other.com/x?mw_mk=real&mw_slk=s1&z=3"));
        assertEquals("{z=3}", routed.get(2).toString());
    }

    @Test
    public void routesAreReportedAndAFailedReportGoesWithTheNext() throws Exception {
        JMlinkInterfaceImpl sdk = startWith("{\"schemeTag\":1}");
        String config = LocalStorage.getInstance().getSdkConfig();
        // Pointing the stored config at a local port with no server makes the first report fail,
        // so its event stays pending until the next report sends it.
        LocalStorage.getInstance().setSdkConfig("{\"url\":\"http://127.0.0.1:1\"}");
        sdk.router(Uri.parse("myapp://open?mw_mk=real&a=1"));
        LocalStorage.getInstance().setSdkConfig(config);
        JMlinkInterfaceImpl next = startWith("{\"linkTag\":1}");
        next.router(Uri.parse("https://shop.com/p?mw_mk=real&b=2"));
        // Both events are expected in order: first an mv event from the scheme open with a=1,
        // fsApp 1 and device info, then the app link event with ot al; afterwards the pending list
        // returns to [].
        assertTrue(idleUntil(() -> server.events.size() == 2));
        JSONObject first = server.events.get(0);
        assertEquals("mv", first.getString("eventType"));
        assertEquals("1", first.getJSONObject("ps").getString("a"));
        assertEquals("scheme", first.getString("ot"));
        assertEquals(1, first.getInt("fsApp"));
        assertTrue(first.getJSONObject("deviceInfo").has("sWidth"));
        assertEquals("al", server.events.get(1).getString("ot"));
        assertTrue(idleUntil(() -> LocalStorage.getInstance().getEvents().equals("[]")));
    }

    @Test
    public void unreadableAnswersReachOnErrorAndAnEmptyConfigFallsBack() throws Exception {
        JMlinkInterfaceImpl.appContext = app();
        List<Object> results = new ArrayList<>();
        ResponseCallback callback = new ResponseCallback() {
            public void onSuccess(Object response) {
                results.add(response);
            }

            public void onError(Exception e) {
                results.add(e);
            }
        };
        // Three unusable answers, a missing body, a nonzero code and a code 0 whose content is not
        // encrypted, each go through both request types, giving six errors.
        String[] answers = {null, "{\"code\":3}", "{\"code\":0,\"content\":\"not-encrypted\"}"};
        for (String answer : answers) {
            new RemoteRequest("http://x", Uri.parse("a://b"), callback)
                    .handleResponse(answer == null ? null : answer.getBytes());
            new SdkConfigRequest("http://x", callback)
                    .handleResponse(answer == null ? null : answer.getBytes());
        }
        // A code 0 answer with no config content: with nothing stored the callback gets the
        // default config (schemeTag 1), and after a stored config with schemeTag 3 it gets that
        // one.
        new SdkConfigRequest("http://x", callback).handleResponse("{\"code\":0}".getBytes());
        storeConfig(new JSONObject().put("schemeTag", 3));
        new SdkConfigRequest("http://x", callback).handleResponse("{\"code\":0}".getBytes());
        // 3 answers times 2 requests plus 2 config answers gives 8 results.
        assertTrue(idleUntil(() -> results.size() == 8));
        for (int i = 0; i < 6; i++) {
            assertTrue(results.get(i) instanceof Exception);
        }
        assertEquals(1, ((SdkConfigResponse) results.get(6)).schemeTag);
        assertEquals(3, ((SdkConfigResponse) results.get(7)).schemeTag);
    }
}
