/*
 * Declares the SDK's public calls: init with a Context, debug and clipboard switches, registering
 * and unregistering callbacks by string key, a default callback and a response listener, routing a
 * Uri, deferred routing, replay, and reading parsed parameters.
 */
package cn.jiguang.jmlinksdk.api;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * 深度链接 SDK 的对外接口，由 JMlinkInterfaceImpl 实现。
 */
public interface JMLinkInterface {

    boolean init(Context context);

    void setDebugMode(boolean enabled);

    void enabledClip(boolean flag);

    void register(JMLinkResponse response);

    void register(String key, JMLinkCallback callback);

    void registerDefault(JMLinkCallback callback);

    void registerWithAnnotation();

    void unregister(String key);

    void unregisterDefault();

    void router(Uri uri);

    void routerV2(Uri uri);

    boolean needRouter();

    void deferredRouter();

    void replay(ReplayCallback callback);

    void checkYYB(YYBCallback callback);

    void checkYYB(int timeout, YYBCallback callback);

    String getParam(String key);

    Map<String, String> getParams();
}
