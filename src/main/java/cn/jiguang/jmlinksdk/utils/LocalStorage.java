/*
 * Reads and writes one SharedPreferences file named jmlink_sdk, opened from
 * JMlinkInterfaceImpl.appContext on each access, so appContext must be set before any method runs.
 * It keeps the SDK config JSON with its time and version, four link params, a launched flag and
 * pending events. Writes go through apply, so reads in the same process see them at once while the
 * disk write happens later.
 */
package cn.jiguang.jmlinksdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 保存在 JMlinkInterfaceImpl.appContext 的 SharedPreferences 里的数据。
 */
public class LocalStorage {

    private static final LocalStorage INSTANCE = new LocalStorage();
    /**
     * Keys of the four link params, in the same order as the arguments of saveLinkParams.
     */
    private static final String[] LINK_PARAMS = {"mw_mk", "mw_slk", "mw_ck", "mw_tk"};

    public static LocalStorage getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return JMlinkInterfaceImpl.appContext.getSharedPreferences("jmlink_sdk", Context.MODE_PRIVATE);
    }

    public String getSdkConfig() {
        return prefs().getString("sdk_config", null);
    }

    public void setSdkConfig(String config) {
        prefs().edit().putString("sdk_config", config).apply();
    }

    /**
     * 单位：秒（CommonUtils.currentTime）。
     */
    public long getConfigTime() {
        // 0 when never saved, which makes any current time at least a day later for
        // ConfigHelper.needRefresh.
        return prefs().getLong("config_time", 0);
    }

    public void setConfigTime(long time) {
        prefs().edit().putLong("config_time", time).apply();
    }

    public String getConfigVersion() {
        return prefs().getString("config_version", null);
    }

    public void setConfigVersion(String version) {
        prefs().edit().putString("config_version", version).apply();
    }

    public String getConfigState() {
        return prefs().getString("config_state", "");
    }

    public String getDplsConfig() {
        return prefs().getString("dpls_config", null);
    }

    public String getReportParam() {
        return prefs().getString("report_param", null);
    }

    /**
     * A null value removes what was stored under that name.
     */
    public void saveLinkParams(String mk, String slk, String ck, String tk) {
        String[] values = {mk, slk, ck, tk};
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < LINK_PARAMS.length; i++) {
            editor.putString(LINK_PARAMS[i], values[i]);
        }
        editor.apply();
    }

    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        for (String name : LINK_PARAMS) {
            // Params that were never set or were cleared are left out, so the map holds 0 to 4
            // entries.
            String value = prefs().getString(name, null);
            if (value != null) {
                params.put(name, value);
            }
        }
        return params;
    }

    public boolean isLaunched() {
        // false until setLaunched has run once for this preferences file.
        return prefs().getBoolean("launched", false);
    }

    public void setLaunched() {
        prefs().edit().putBoolean("launched", true).apply();
    }

    /**
     * 未发送成功的事件，JSON 数组。
     */
    public String getEvents() {
        // "[]" stands for no pending events when nothing has been stored.
        return prefs().getString("events", "[]");
    }

    public void setEvents(String events) {
        prefs().edit().putString("events", events).apply();
    }
}
