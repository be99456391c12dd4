package cn.jiguang.jmlinksdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.util.function.BooleanSupplier;

import linkserver.LinkServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests do as the app and its earlier runs would. */
public final class SdkTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's manifest meta-data JMLINK_APPKEY. */
    public static void giveAppKey(String appKey) {
        Bundle metaData = new Bundle();
        metaData.putString("JMLINK_APPKEY", appKey);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** A config stored before init, as an earlier run of the SDK would have left it. */
    public static void storeConfig(JSONObject config) {
        JMlinkInterfaceImpl.appContext = app();
        LocalStorage.getInstance().setSdkConfig(config.toString());
    }

    /** Runs the main looper until done holds, for at most about five seconds. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** init against the stand-in with the app key it serves, once the config fetch is stored. */
    public static JMlinkInterfaceImpl startSdk(LinkServer server) throws Exception {
        giveAppKey(server.appKey);
        storeConfig(new JSONObject().put("url", server.baseUrl()));
        LocalStorage.getInstance().setConfigVersion(null);
        JMlinkInterfaceImpl sdk = new JMlinkInterfaceImpl();
        sdk.init(app());
        idleUntil(() -> LocalStorage.getInstance().getConfigVersion() != null);
        return sdk;
    }
}
