/*
 * One shared instance keeps the debug flag and the appKey. Both fields are volatile, so values set
 * on the main thread are seen by the request worker. init must run before any request builds its
 * body, since ReportRequest reads getAppKey. info, warn and error print whatever the flag is.
 */
package cn.jiguang.jmlinksdk.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * SDK 的日志，同时保存 app 在 manifest 的 meta-data JMLINK_APPKEY 里给出的 appKey。
 * verbose、debug、log 只在调试模式下输出。
 */
public class Logger {

    private static final Logger INSTANCE = new Logger();

    private volatile boolean debugMode = false;
    private volatile String appKey;

    public static Logger getInstance() {
        return INSTANCE;
    }

    /**
     * 读取 appKey；没有配置时记一条错误日志并返回 false。
     */
    public boolean init(Context context) {
        // Reset first, so a failed init leaves null rather than a key from an earlier init.
        appKey = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null && metaData.get("JMLINK_APPKEY") != null) {
                // String.valueOf turns a numeric meta-data value, which Android stores as a
                // number, into text as well.
                appKey = String.valueOf(metaData.get("JMLINK_APPKEY"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            error("Logger", "read meta-data failed", e);
        }
        // An empty value is treated exactly as a missing one.
        if (appKey == null || appKey.length() == 0) {
            error("Logger", "JMLINK_APPKEY is missing: add <meta-data android:name=\"JMLINK_APPKEY\"> to the application in AndroidManifest.xml", null);
            return false;
        }
        return true;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public void verbose(String tag, String msg, Throwable t) {
        if (debugMode) {
            Log.v(tag, msg, t);
        }
    }

    public void debug(String tag, String msg, Throwable t) {
        if (debugMode) {
            Log.d(tag, msg, t);
        }
    }

    public void log(String tag, String msg, Throwable t) {
        // log is only another name for debug.
        debug(tag, msg, t);
    }

    public void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
