package cn.jiguang.jmlinksdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;

import java.util.List;

public class CommonUtils {

    private static Context launchContext;
    private static boolean firstLaunch;

    /**
     * 当前时间，单位：秒。
     */
    public static long currentTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * True for the whole of the app's first run with the SDK. The run is marked in LocalStorage
     * and the answer is kept for the process (for the current appContext).
     */
    public static synchronized boolean isFirstLaunch() {
        if (launchContext != JMlinkInterfaceImpl.appContext) {
            launchContext = JMlinkInterfaceImpl.appContext;
            firstLaunch = !LocalStorage.getInstance().isLaunched();
            LocalStorage.getInstance().setLaunched();
        }
        return firstLaunch;
    }

    /**
     * host 就是 domain，或者是它的子域名。
     */
    public static boolean matchDomain(String host, String domain) {
        if (host == null || EmptyChecker.isEmpty(domain)) {
            return false;
        }
        return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
    }
}
