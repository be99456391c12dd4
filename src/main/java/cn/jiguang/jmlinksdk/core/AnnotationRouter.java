/*
 * Scans the app's declared activities for the two routing annotations, mapping each @JMLinkRouter
 * key to an activity class name and recording the activity marked @MLinkDefaultRouter. init clears
 * and refills this static state under the class lock, and the getters use the same lock. The
 * getters hand out the results only while the context given to init is the very object stored in
 * JMlinkInterfaceImpl.appContext. Call init with that context, otherwise the getters give an empty
 * map and null.
 */
package cn.jiguang.jmlinksdk.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.jmlinksdk.api.annotation.JMLinkRouter;
import cn.jiguang.jmlinksdk.api.annotation.MLinkDefaultRouter;
import cn.jiguang.jmlinksdk.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取 app 的 Activity 上的 @JMLinkRouter 与 @MLinkDefaultRouter。结果属于 init 时的 app。
 */
public class AnnotationRouter {

    private static final Map<String, String> routerMap = new HashMap<>();
    private static String defaultActivity;
    private static Context routerContext;

    public static synchronized void init(Context context) {
        // Clearing first makes a second init replace earlier results rather than merge with them,
        // even when the package lookup below then fails.
        routerMap.clear();
        defaultActivity = null;
        routerContext = context;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                try {
                    // An activity that is declared in the manifest but cannot be loaded is logged
                    // and skipped, and the scan goes on with the next one.
                    Class<?> activityClass = Class.forName(activityInfo.name);
                    JMLinkRouter router = activityClass.getAnnotation(JMLinkRouter.class);
                    if (router != null) {
                        for (String key : router.keys()) {
                            // If two activities claim the same key, the one listed later replaces
                            // the earlier; the default activity below is likewise the last marked
                            // one.
                            routerMap.put(key, activityInfo.name);
                        }
                    }
                    if (activityClass.isAnnotationPresent(MLinkDefaultRouter.class)) {
                        defaultActivity = activityInfo.name;
                    }
                } catch (ClassNotFoundException e) {
                    Logger.getInstance().warn("AnnotationRouter", "activity class not found: " + activityInfo.name, e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().error("AnnotationRouter", "read activities failed", e);
        }
    }

    /**
     * mw_mk key to activity class name.
     */
    public static synchronized Map<String, String> getRouterMap() {
        // The contexts are compared by reference, not by equals, so another Context object for the
        // same app still gets the empty map.
        return routerContext == JMlinkInterfaceImpl.appContext ? routerMap : Collections.<String, String>emptyMap();
    }

    public static synchronized String getDefaultActivity() {
        return routerContext == JMlinkInterfaceImpl.appContext ? defaultActivity : null;
    }
}
