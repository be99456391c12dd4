import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.jmlinksdk.api.JMLinkInterface;
import cn.jiguang.jmlinksdk.api.ReplayCallback;
import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.net.URL;
import java.net.URLEncoder;

import linkserver.LinkServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run under Robolectric against the stand-in server of stubs/:
 * mvn -q test -Dtest=ExampleApp [-Dlink='myapp://open?mw_mk=detail&id=7']
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "myapp://open?mw_mk=detail&id=42&mw_cp_from=example");
        LinkServer server = new LinkServer("example-app-key");
        server.config.put("schemeTag", 1).put("linkTag", 1).put("clip", 1).put("replay", 1);
        // A landing page opened in this machine's browser: the click that replay brings back.
        new URL(server.baseUrl() + "/click?link="
                + URLEncoder.encode("myapp://open?mw_mk=welcome&campaign=spring", "UTF-8")).openStream().close();

        // The app's manifest: <meta-data android:name="JMLINK_APPKEY" android:value="example-app-key"/>
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("JMLINK_APPKEY", server.appKey);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The setting that points the SDK at a server: the stored config's url.
        JMlinkInterfaceImpl.appContext = app;
        LocalStorage.getInstance().setSdkConfig(new JSONObject().put("url", server.baseUrl()).toString());

        JMLinkInterface sdk = new JMlinkInterfaceImpl();
        sdk.init(app);
        idle(2);
        sdk.registerDefault((params, uri) -> System.out.println("default callback: " + params + " " + uri));
        sdk.register("detail", (params, uri) -> System.out.println("detail callback: " + params + " " + uri));
        sdk.register(response -> System.out.println("response: " + response.source + " " + response.paramMap));

        System.out.println("router(" + link + ")");
        sdk.router(Uri.parse(link));
        idle(2);
        System.out.println("replay()");
        sdk.replay(new ReplayCallback() {
            public void onSuccess() {
                System.out.println("replay: success");
            }

            public void onFailed() {
                System.out.println("replay: failed");
            }
        });
        idle(2);
        System.out.println("stand-in events: " + server.events);
        System.out.println("stand-in wakes: " + server.wakes);
        server.stop();
    }

    /** Lets the SDK's requests and the main looper run for a few seconds. */
    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
