/*
 * Writes one verbose log line that names the SDK version; Logger prints it only while debug mode
 * is on.
 */
package cn.jiguang.jmlinksdk.base;

import cn.jiguang.jmlinksdk.log.Logger;

/**
 * 由 JMlinkInterfaceImpl 的静态块在类加载时调用一次。
 */
public class SdkLoader {
    public static void load() {
        Logger.getInstance().verbose("SdkLoader", "jmlink sdk loaded, version = 1.2.3", null);
    }
}
