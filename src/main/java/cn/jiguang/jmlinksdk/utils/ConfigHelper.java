/*
 * Builds a fallback SDK config when none is stored and decides when the stored config must be
 * fetched again, using the version and time kept in LocalStorage. It also reads the server url and
 * the two feature switches, treating a null config as switched off.
 */
package cn.jiguang.jmlinksdk.utils;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import java.util.ArrayList;

public class ConfigHelper {

    private static final long ONE_DAY = 24 * 60 * 60;

    /**
     * 没有服务器配置时使用：本地路由，剪贴板与 replay 开启。
     */
    public static SdkConfigResponse defaultConfig() {
        SdkConfigResponse config = new SdkConfigResponse();
        config.schemeTag = 1;
        config.linkTag = 1;
        config.clip = 1;
        config.replay = 1;
        config.domains = new ArrayList<>();
        return config;
    }

    /**
     * No config, one stored by another SDK version, or one stored a day ago or more.
     */
    public static boolean needRefresh(SdkConfigResponse config) {
        // Times are in seconds, so ONE_DAY is 86400; a config saved at time 1000 is fetched again
        // from 87400 on.
        return config == null
                || !"1.2.3".equals(LocalStorage.getInstance().getConfigVersion())
                || CommonUtils.currentTime() - LocalStorage.getInstance().getConfigTime() >= ONE_DAY;
    }

    public static String getServerUrl(SdkConfigResponse config) {
        // A url of only spaces counts as missing, so BASE_URL is used.
        return config != null && EmptyChecker.hasText(config.url) ? config.url : ApiPaths.BASE_URL;
    }

    public static boolean isClipEnabled(SdkConfigResponse config) {
        return config != null && config.clip == 1;
    }

    public static boolean isReplayEnabled(SdkConfigResponse config) {
        return config != null && config.replay == 1;
    }
}
