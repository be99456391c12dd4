/*
 * Implements the deep-link SDK's public entry points, turning an incoming URI, a clipboard value
 * or a server replay answer into a call to an app-registered handler. init loads cached or default
 * server config, starts a background refresh, and in the main process registers activity lifecycle
 * callbacks that read clipboard codes when the app comes to the foreground. router sends a URI
 * either straight to doRouter or first through remoteRouter, depending on the config's linkTag or
 * schemeTag. replay and deferredRouter get a link from the clipboard, a code exchange or a replay
 * request; on first launch it is routed through pendingUri and doDeferredRouter, otherwise through
 * doRouter. doRouter picks a key callback, an annotated activity, the registered JMLinkResponse or
 * the default route, stores the link params and reports an event. Until init has run, most public
 * methods do nothing, return null or answer at once with an empty result.
 */
package cn.jiguang.jmlinksdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.base.SdkLoader;
import cn.jiguang.jmlinksdk.api.JMLinkCallback;
import cn.jiguang.jmlinksdk.api.JMLinkIntentBuilder;
import cn.jiguang.jmlinksdk.api.JMLinkInterface;
import cn.jiguang.jmlinksdk.api.JMLinkResponse;
import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;
import cn.jiguang.jmlinksdk.api.ReplayCallback;
import cn.jiguang.jmlinksdk.api.YYBCallback;
import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.utils.CommonUtils;
import cn.jiguang.jmlinksdk.utils.ConfigHelper;
import cn.jiguang.jmlinksdk.utils.CryptoUtils;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.utils.LocalStorage;
import cn.jiguang.jmlinksdk.core.clip.ClipCallback;
import cn.jiguang.jmlinksdk.core.clip.ClipData;
import cn.jiguang.jmlinksdk.core.clip.ClipboardReader;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.core.network.request.JMLinkCodeRequest;
import cn.jiguang.jmlinksdk.core.network.request.RemoteRequest;
import cn.jiguang.jmlinksdk.core.network.request.ReplayRequest;
import cn.jiguang.jmlinksdk.core.network.request.SdkConfigRequest;
import cn.jiguang.jmlinksdk.core.network.request.WakeRequest;
import cn.jiguang.jmlinksdk.models.JMLinkResult;
import cn.jiguang.jmlinksdk.models.PreDealResult;
import cn.jiguang.jmlinksdk.models.report.DeviceInfo;
import cn.jiguang.jmlinksdk.models.report.JMLinkEvent;
import cn.jiguang.jmlinksdk.models.response.DplsConfigResponse;
import cn.jiguang.jmlinksdk.models.response.JMLinkCodeResponse;
import cn.jiguang.jmlinksdk.models.response.RemoteResponse;
import cn.jiguang.jmlinksdk.models.response.ReplayResponse;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class JMlinkInterfaceImpl implements JMLinkInterface {

    /**
     * Set once by the first successful init to the application context. Clipboard reads, intent
     * building and device info all depend on it, so none of them work before init.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Handlers keyed by the mw_mk query value of a link. The reserved key "jm_router_default"
     * holds the default handler, so an app key of the same text would replace it.
     */
    private Map<String, JMLinkCallback> callbackMap = new HashMap<>();
    /**
     * Filled lazily by initDplMap and keyed by DPLsData.k. Only the deferred-route fallback in
     * doDeferredRouter reads it.
     */
    private Map<String, DplsConfigResponse.DPLsData> dplsMap = new HashMap<>();
    /**
     * Stamped by doRouter on every pass that gets past its guards. needRouter compares the current
     * time with it.
     */
    private long lastRouteTime = 0;
    /**
     * Link waiting for deferred routing on first launch. setPendingUri keeps the first real value
     * and treats null and Uri.EMPTY as unset.
     */
    private Uri pendingUri = null;
    /**
     * Stamped at the start of each replay that actually runs. Zero means replay has not run yet.
     * needDeferred and the foreground clipboard check compare against it.
     */
    private long lastDeferredTime = 0;
    /**
     * In-memory copy of the parsed DPL config, so the stored JSON is parsed at most once after a
     * successful parse.
     */
    private DplsConfigResponse dplsConfig = null;

    /**
     * Flipped to true by the first init call through getAndSet. Every public method except
     * setDebugMode and enabledClip checks it.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Server-driven switches such as linkTag, schemeTag, domains and the clip and replay flags.
     * fetchSdkConfig may replace it later from a network callback. Routing paths substitute
     * ConfigHelper.defaultConfig when it is null.
     */
    private SdkConfigResponse sdkConfig = null;
    /**
     * Records that the app called enabledClip at least once. Until then canReadClip ignores
     * clipFlag.
     */
    private AtomicBoolean clipSetByApp = new AtomicBoolean(false);
    /**
     * Last value passed to enabledClip. It only counts once clipSetByApp is true.
     */
    private AtomicBoolean clipFlag = new AtomicBoolean(false);
    /**
     * True from the moment replay commits to running until setReplayResult, which may happen in a
     * network or clipboard callback.
     */
    private AtomicBoolean replaying = new AtomicBoolean(false);
    /**
     * Time of the last finished replay. It lets calls made right after reuse lastReplaySuccess
     * instead of starting again.
     */
    private AtomicLong lastReplayTime = new AtomicLong(0);
    private AtomicBoolean lastReplaySuccess = new AtomicBoolean(false);
    /**
     * One callback waiting on a replay that is already running. A later call during the same
     * replay overwrites it, and setReplayResult clears it after delivery.
     */
    private ReplayCallback replayCallback;

    /**
     * App-wide response listener. When set, doRouter notifies it for matched links, and in its
     * fallback branch uses it in place of the default route.
     */
    private JMLinkResponse registeredResponse;

    static {
        // Runs once, when the class is first initialized, before any instance method can run.
        SdkLoader.load();
    }

    /**
     * Returns false only for a null context. Later calls return true without doing anything,
     * because getAndSet lets only the first call into the block. If Logger init fails, init still
     * returns true and initialized stays set, but device, config and lifecycle setup are skipped.
     */
    @Override
    public boolean init(Context context) {
        if (null == context) {
            return false;
        }
        if (!initialized.getAndSet(true)) {
            appContext = context.getApplicationContext();
            // The Play services check is only logged. Its result does not affect anything else
            // here.
            Logger.getInstance().debug("JMlinkInterfaceImpl","hasRightGooglePlayService:"+hasGooglePlayService(appContext), null);
            // Uses the caller's context rather than appContext; only the package name and process
            // name are needed.
            boolean isMain = isMainProcess(context);
            if (!Logger.getInstance().init(appContext)) {
                return true;
            }
            DeviceUtils.init(appContext);

            // Loads the cached config first so that needRefresh can judge its age. fetchSdkConfig
            // is asynchronous, so on return sdkConfig still holds the cached value or null.
            loadSdkConfig();
            if (ConfigHelper.needRefresh(sdkConfig)) {
                fetchSdkConfig();
            }
            // With no cache the defaults apply until the fetch callback, if it succeeds,
            // overwrites them through saveSdkConfig.
            if (sdkConfig == null) {
                sdkConfig = ConfigHelper.defaultConfig();
            }
            // Lifecycle callbacks, and so the foreground clipboard code check, are installed only
            // in the process whose name equals the package name.
            if (isMain) {
                registerLifecycle((Application) appContext);
            }
            Logger.getInstance().debug("JMlinkInterfaceImpl", "jmlink init finished! version = 1.2.3 buildID = 46", null);
        }
        return true;
    }

    /**
     * Returns true only when the com.google.android.gms package is a system app and its
     * versionCode is at least the app's com.google.android.gms.version meta-data. For example, a
     * required 12451000 against an installed 12000000 gives false. Any exception, including a
     * missing package, absent meta-data bundle or non-integer value, is logged and yields false.
     */
    private static boolean hasGooglePlayService(Context context) {
        boolean googlePlayBuild = false;
        boolean sufficientVersion = false;
        String packageName = "com.google.android.gms";
        try {
            googlePlayBuild = (context.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!googlePlayBuild) {
                return false;
            }
            PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo appInfo =
                    packageManager.getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
            Object minimumVersion = appInfo.metaData.get("com.google.android.gms.version");
            if (minimumVersion == null) {
                return false;
            }
            // A non-Integer meta-data value throws ClassCastException here, which the Throwable
            // handler turns into false.
            int minRequiredVersionCode = (Integer) minimumVersion;
            sufficientVersion =
                    packageManager.getPackageInfo(packageName, 0).versionCode
                            >= minRequiredVersionCode;
            if (!sufficientVersion){
                Logger.getInstance().debug("JMlinkInterfaceImpl", "google service is not available", null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "NameNotFoundException:"+e.getMessage(), null);
        } catch (Throwable t){
            Logger.getInstance().debug("JMlinkInterfaceImpl", "NameNotFoundException:"+t.getMessage(), null);
        }

        return googlePlayBuild && sufficientVersion;
    }

    @Override
    public void setDebugMode(boolean enabled) {
        Logger.getInstance().setDebugMode(enabled);
    }

    /**
     * After any call, clipboard reading needs both this flag and the server clip switch. Before
     * any call, only the server switch counts.
     */
    @Override
    public void enabledClip(boolean flag) {
        clipSetByApp.set(true);
        clipFlag.set(flag);
    }

    @Override
    public void register(JMLinkResponse response) {
        if (null == response) {
            Logger.getInstance().error("JMlinkInterfaceImpl", "JMLinkResponse response can't be null", null);
            return;
        }
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            JMLinkResponseObj responseObj = new JMLinkResponseObj();
            responseObj.source = JMLinkResponseObj.Source.UNKNOWN;
            response.response(responseObj);
            return;
        }
        if (!isMainThread()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "Here is not main thread!! we recommend to call register() in the main thread!!", null);
        }

        registeredResponse = response;
    }

    /**
     * Unlike router, a null or opaque URI here starts a replay (clipboard or server lookup)
     * instead of taking the default route.
     */
    @Override
    public void routerV2(Uri uri) {
        if (uri != null && uri.isHierarchical()) {
            router(uri);
        } else {
            replay(null);
        }
    }

    /**
     * Compares the running process name with the package name. A null package name counts as not
     * main.
     */
    private boolean isMainProcess(Context context) {
        String currentProcessName = CommonUtils.getProcessName(context);
        String mainProcessName = context.getPackageName();
        return mainProcessName != null && mainProcessName.equals(currentProcessName);
    }

    /**
     * Reads storage only while the in-memory config is empty. A parse failure is logged and leaves
     * sdkConfig as it was, so callers still need the null fallback.
     */
    private void loadSdkConfig() {
        if (EmptyChecker.isEmpty(sdkConfig)) {
            String sdkConfigStr = LocalStorage.getInstance().getSdkConfig();
            if (EmptyChecker.isNotEmpty(sdkConfigStr)) {
                try {
                    sdkConfig = JsonMapper.fromJson(new JSONObject(sdkConfigStr), SdkConfigResponse.class);
                } catch (Exception e) {
                    Logger.getInstance().warn("JMlinkInterfaceImpl", "parse sdkConfig error", e);
                }
            }
        }
    }

    @Override
    public void registerWithAnnotation() {
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            return;
        }
        AnnotationRouter.init(appContext);
    }

    @Override
    public void register(String key, JMLinkCallback callback) {
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            if (null != callback) {
                callback.execute(null, null);
            }
            return;
        }
        if (!isMainThread()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "Here is not main thread!! we recommend to call register() in the main thread!!", null);
        }
        Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink register key= " + key, null);
        if (key != null && callback != null) {
            callbackMap.put(key, callback);
            Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink register dplMap = " + dplsMap, null);
        } else {
            throw new JMLinkException("key and MLinkCallback must not be null");
        }
    }

    @Override
    public void registerDefault(JMLinkCallback callback) {
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            if (null != callback) {
                callback.execute(null, null);
            }
            return;
        }
        if (!isMainThread()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "Here is not main thread!! we recommend to call registerDefault() in the main thread!!", null);
        }
        if (callback != null) {
            callbackMap.put("jm_router_default", callback);
        } else {
            throw new JMLinkException("MLinkCallback must not be null");
        }
    }

    @Override
    public void unregister(String key) {
        if (!initialized.get()) {
            return;
        }
        callbackMap.remove(key);
    }

    @Override
    public void unregisterDefault() {
        if (!initialized.get()) {
            return;
        }
        callbackMap.remove("jm_router_default");
    }

    @Override
    public void router(Uri uri) {
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            return;
        }
        Logger.getInstance().debug("JMlinkInterfaceImpl", "router to uri: " + uri, null);
        Logger.getInstance().info("JMlinkInterfaceImpl", "Note: you should set register() or registerDefault() at first, if you had set that, ignore this log", null);

        if (!isMainThread()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "Here is not main thread!! we recommend to call router() in the main thread!!", null);
        }

        if (uri != null && uri.isHierarchical()) {
            if (isHttpUri(uri)) {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "applink uri:" + uri, null);
                routeByLinkTag(uri);
            } else {
                routeBySchemeTag(uri);
            }
        } else {
            routeToDefault(null);
        }
    }

    @Override
    public boolean needRouter() {
        if (!initialized.get()) {
            return false;
        }
        if ((CommonUtils.currentTime() - lastRouteTime) > 1L) {
            return true;
        } else {
            Logger.getInstance().verbose("JMlinkInterfaceImpl", "no need to do route. interval too short", null);
            return false;
        }
    }

    @Override
    public void checkYYB(final YYBCallback callback){
        checkYYB(500, callback);
    }

    @Override
    public void checkYYB(int timeout, final YYBCallback callback) {
        replay(new ReplayCallback() {
            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * True only for exactly lower-case "http" or "https"; other schemes, or a null URI or scheme,
     * give false.
     */
    private boolean isHttpUri(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return scheme != null && (scheme.equals("http") || scheme.equals("https"));
    }

    /**
     * True only when mw_auto is exactly "1". The result picks the "auto_scheme" tag that is later
     * reported and mapped to a source.
     */
    private boolean isAutoScheme(Uri uri) {
        String mw_auto = uri.getQueryParameter("mw_auto");
        return mw_auto != null && mw_auto.equals("1");
    }

    private void routeBySchemeTag(final Uri uri) {
        loadSdkConfig();
        if (sdkConfig == null) {
            sdkConfig = ConfigHelper.defaultConfig();
        }
        // The same ot value follows the link into doRouter and remoteRouter, so it is reported and
        // mapped to SCHEME.
        final String ot = isAutoScheme(uri) ? "auto_scheme" : "scheme";
        switch (sdkConfig.schemeTag) {
            case 1: // not do tag check
            {
                doRouter(uri, true, ot, null);
                break;
            }
            case 2: // mw_remote=0 skips the remote check
            {
                String mw_remote = uri.getQueryParameter("mw_remote");
                if (mw_remote != null && mw_remote.equals("0")) {
                    doRouter(uri, true, ot, null);
                } else {
                    remoteRouter(uri, ot);
                }
                break;
            }
            case 3: // remote request
                remoteRouter(uri, ot);
                break;
            default: {
                Logger.getInstance().info("JMlinkInterfaceImpl", "receive unExpected schemeTag:" + sdkConfig.schemeTag, null);
                doRouter(uri, true, ot, null);
                break;
            }
        }
    }

    /**
     * Asks the server to resolve the link. A valid response with a non-empty url is routed locally
     * with the same ot. An invalid response, an empty url or a network error routes to the default
     * with no params, so the original link's query is dropped.
     */
    private void remoteRouter(final Uri uri, final String ot) {
        RemoteRequest httpRequest = new RemoteRequest(ConfigHelper.getServerUrl(sdkConfig), uri,
                new ResponseCallback<RemoteResponse>() {
                    @Override
                    public void onSuccess(RemoteResponse response) {
                        if (CryptoUtils.isValid(response)) {
                            String realUrl = response.url;
                            if( EmptyChecker.isNotEmpty(realUrl)) {
                                Logger.getInstance().debug("JMlinkInterfaceImpl", "remote result, mData:"+ realUrl, null);
                                doRouter(Uri.parse(realUrl), true, ot, null);
                                return;
                            }
                        }
                        routeToDefault(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        routeToDefault(null);
                    }
                });
        httpRequest.send();
    }

    /**
     * Applies the config's linkTag to http and https links, routing them with ot "al". Every path
     * ends in doRouter, remoteRouter or routeToDefault.
     */
    private void routeByLinkTag(final Uri uri) {
        loadSdkConfig();
        if (sdkConfig == null) {
            sdkConfig = ConfigHelper.defaultConfig();
        }
        switch (sdkConfig.linkTag) {
            case 1: // not do tag check
            {
                doRouter(uri, true, "al", null);
                break;
            }
            case 2: // mw_remote=0 skips the remote check
            {
                String mw_remote = uri.getQueryParameter("mw_remote");
                if (mw_remote != null && mw_remote.equals("0")) {
                    doRouter(uri, true, "al", null);
                } else {
                    remoteRouter(uri, "al");
                }
                break;
            }
            case 3: // remote request
                remoteRouter(uri, "al");
                break;
            case 4: // check host in domains
            {
                // Order matters in tag 4: a non-empty mw_slk always routes locally. Otherwise a
                // non-empty stored config state sends the link to the server, and only then does
                // the host check against sdkConfig.domains decide between a remote lookup and the
                // default route.
                String mw_slk = uri.getQueryParameter("mw_slk");
                if (mw_slk != null && mw_slk.length() != 0) {
                    doRouter(uri, true, "al", null);
                } else if (LocalStorage.getInstance().getConfigState().length() > 0) {
                    Logger.getInstance().debug("JMlinkInterfaceImpl", "not get sdkConfig, remote request", null);
                    remoteRouter(uri, "al");
                } else {
                    // A link with no host, or a host matching no domain, falls through to
                    // routeToDefault with empty params.
                    String host = uri.getHost();
                    if (EmptyChecker.isNotEmpty(host)) {
                        for (String domain : sdkConfig.domains) {
                            if (CommonUtils.matchDomain(host, domain)) { // host belongs to a configured domain
                                remoteRouter(uri, "al");
                                return;
                            }
                        }
                    }
                    routeToDefault(null);
                }
                break;
            }
            default: {
                Logger.getInstance().info("JMlinkInterfaceImpl", "receive unexpected linkTag:" + sdkConfig.linkTag, null);
                doRouter(uri, true, "al", null);
                break;
            }
        }
    }

    @Override
    public void deferredRouter() {
        if (needDeferred()) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "need do deferredRouter", null);
            replay(null);
        }
    }

    /**
     * Finishes a replay. Only the callback queued by a call made during the replay gets the result
     * here; the caller's own callback is invoked separately before this. The time, result and
     * cleared replaying flag then let the next call either reuse the result or start again.
     */
    private void setReplayResult(boolean isSuccess) {
        Logger.getInstance().debug("JMlinkInterfaceImpl", "setReplayResult isSuccess:" + isSuccess, null);
        if (replayCallback != null) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "replayCallback is not null, isSuccess:" + isSuccess, null);
            if (isSuccess) {
                replayCallback.onSuccess();
            } else {
                replayCallback.onFailed();
            }
            replayCallback = null;
        }
        lastReplayTime.set(CommonUtils.currentTime());
        lastReplaySuccess.set(isSuccess);
        replaying.set(false);
    }

    @Override
    public void replay(final ReplayCallback callback) {
        if (!initialized.get()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "should init sdk first .", null);
            return;
        }
        Logger.getInstance().info("JMlinkInterfaceImpl", "Note: you should set register() or registerDefault() at first, if you had set that, ignore this log", null);
        if (!isMainThread()) {
            Logger.getInstance().info("JMlinkInterfaceImpl", "Here is not main thread!! we recommend to call replay() in the main thread!!", null);
        }
        // While a replay is running, a call with a callback takes over the waiting slot, and any
        // earlier waiting callback is dropped without being called.
        if (replaying.get()) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "is replaying", null);
            if (callback != null) {
                replayCallback = callback;
            }
            return;
        }
        // Reuses the last result within 1 unit of its finish time. With lastReplayTime 200, a call
        // at 201 reuses it, while a call at 202 starts a new replay.
        if ((CommonUtils.currentTime() - lastReplayTime.get()) <= 1L) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "replay use last result", null);
            if (callback != null) {
                if (lastReplaySuccess.get()) {
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
            return;
        }
        // Marks the replay as running before any asynchronous work, so calls made before the
        // callbacks return are queued instead of starting a second replay.
        replaying.set(true);
        // This stamp also holds back needDeferred and the foreground clipboard check for a short
        // window after a replay starts.
        lastDeferredTime = CommonUtils.currentTime();
        if (!initialized.get()) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "deferredRouter failed, sdk not init ", null);
            if (callback != null) {
                callback.onFailed();
            }
            setReplayResult(false);
            return;
        }
        // Read once here so the asynchronous callbacks below route by the launch state at call
        // time.
        final boolean isFirstLaunch = CommonUtils.isFirstLaunch();
        Logger.getInstance().debug("JMlinkInterfaceImpl", "replay isFirstLaunch:" + isFirstLaunch, null);
        if (canReadClip()) {
            ClipboardReader.read(appContext, new ClipCallback() {
                @Override
                public void onClip(ClipData clipData) {
                    // Clipboard content that is not a code is treated as a link URI. An expired
                    // link fails the replay without routing it.
                    if (clipData != null && !clipData.isCode()) {
                        Logger.getInstance().debug("JMlinkInterfaceImpl", "replay use clipData", null);
                        if (isClipExpired(clipData)) {
                            Logger.getInstance().debug("JMlinkInterfaceImpl", "data is expired", null);
                            if (callback != null) {
                                callback.onFailed();
                            }
                            setReplayResult(false);
                            return;
                        }
                        // The wake request is sent and not awaited; routing goes on whatever its
                        // outcome.
                        new WakeRequest(ConfigHelper.getServerUrl(sdkConfig), Uri.parse(clipData.getContent())).send();
                        // On first launch the link goes through pendingUri and doDeferredRouter,
                        // which reports an "mi" event. Later launches route it directly with ot
                        // "clip". In both cases the replay counts as a success.
                        if (isFirstLaunch) {
                            setPendingUri(Uri.parse(clipData.getContent()));
                            doDeferredRouter("clip");
                        } else {
                            doRouter(Uri.parse(clipData.getContent()), true, "clip", null);
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        setReplayResult(true);
                    } else if (clipData != null) { // exist mcode, do match
                        // A clipboard code is exchanged with the server. Only allow == 1 with a
                        // non-empty url routes, with ot "code". Anything else, including a network
                        // error, fails the replay.
                        JMLinkCodeRequest request = new JMLinkCodeRequest(ConfigHelper.getServerUrl(sdkConfig), clipData.getContent(),
                                new ResponseCallback<JMLinkCodeResponse>() {
                                    @Override
                                    public void onSuccess(JMLinkCodeResponse response) {
                                        Logger.getInstance().debug("JMlinkInterfaceImpl", "get jmlink code success response = " + response, null);
                                        if (CryptoUtils.isValid(response)) {
                                            int allow = response.allow;
                                            String url = response.url;
                                            if (allow == 1 && EmptyChecker.isNotEmpty(url)) {
                                                doRouter(Uri.parse(url), true, "code", null);
                                                if (callback != null) {
                                                    callback.onSuccess();
                                                }
                                                setReplayResult(true);
                                                return;
                                            }
                                        }
                                        if (callback != null) {
                                            callback.onFailed();
                                        }
                                        setReplayResult(false);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Logger.getInstance().debug("JMlinkInterfaceImpl", "get jmlink code onFail." + e.getMessage(), null);
                                        if (callback != null) {
                                            callback.onFailed();
                                        }
                                        setReplayResult(false);
                                    }
                                });
                        request.send();
                    } else { // not exist mcode,
                        // With nothing on the clipboard, a replay request is made only on first
                        // launch or when the config enables replay.
                        if (!isFirstLaunch && !ConfigHelper.isReplayEnabled(sdkConfig)) {
                            if (callback != null) {
                                callback.onFailed();
                            }
                            setReplayResult(false);
                        } else {
                            Logger.getInstance().debug("JMlinkInterfaceImpl", "replay with relpayRequest", null);
                            requestReplay(callback, isFirstLaunch);
                        }
                    }
                }
            });
        } else {
            // The same rule applies when the clipboard may not be read: first launch or replay
            // enabled, otherwise an immediate failure.
            if (isFirstLaunch || ConfigHelper.isReplayEnabled(sdkConfig)) {
                requestReplay(callback, isFirstLaunch);
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
                setReplayResult(false);
            }
        }
    }

    /**
     * mw_ot is read as an epoch time in milliseconds and compared with System.currentTimeMillis,
     * not CommonUtils.currentTime. For example, mw_ot=1000 is long past, so the link counts as
     * expired. A missing or non-numeric mw_ot, or any parse error, counts as not expired.
     */
    private boolean isClipExpired(ClipData clipData) {
        try {
            Uri uri = Uri.parse(clipData.getContent());
            String ot = uri.getQueryParameter("mw_ot");
            if (ot == null) {
                return false;
            } else {
                long expire = Long.parseLong(ot);
                return System.currentTimeMillis() > expire;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the replay request, passing the first-launch flag along with it. A valid response with
     * a non-empty url is routed, deferred on first launch and direct otherwise. Anything else
     * fails the replay.
     */
    private void requestReplay(final ReplayCallback callback, final boolean isFirstLaunch) {
        Logger.getInstance().debug("JMlinkInterfaceImpl", "getReplay isFirstLaunch:" + isFirstLaunch, null);
        ReplayRequest request = new ReplayRequest(ConfigHelper.getServerUrl(sdkConfig), 600, 600, isFirstLaunch,
                new ResponseCallback<ReplayResponse>() {
                    @Override
                    public void onSuccess(ReplayResponse response) {
                        Logger.getInstance().debug("JMlinkInterfaceImpl", "mlink replay success content = " + response, null);
                        if (CryptoUtils.isValid(response)) {
                            String replayUri = response.url;
                            if (EmptyChecker.isNotEmpty(replayUri)) {
                                if (isFirstLaunch) {
                                    setPendingUri(Uri.parse(replayUri));
                                    doDeferredRouter("replay");
                                } else {
                                    doRouter(Uri.parse(replayUri), true, "replay", null);
                                }
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                setReplayResult(true);
                                return;
                            }
                        }
                        if (callback != null) {
                            callback.onFailed();
                        }
                        setReplayResult(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.getInstance().error("JMlinkInterfaceImpl", "mlink get replay onFail." + e.getMessage(), e);
                        // Uri.EMPTY marks the pending slot as tried but empty. setPendingUri still
                        // treats it as unset, so a later link can take its place.
                        if(isFirstLaunch){
                            setPendingUri(Uri.EMPTY);
                        }
                        if (callback != null) {
                            callback.onFailed();
                        }
                        setReplayResult(false);
                    }
                });
        request.send();
    }

    /**
     * Also fills in the default config when none is loaded, as a side effect that later code
     * relies on.
     */
    private boolean canReadClip() {
        if (sdkConfig == null) {
            sdkConfig = ConfigHelper.defaultConfig();
        }
        // Equivalent to !clipSetByApp || clipFlag. Without an enabledClip call, clipboard reading
        // depends only on the server config.
        return (!clipSetByApp.get() || (clipSetByApp.get() && clipFlag.get()))
                && ConfigHelper.isClipEnabled(sdkConfig);
    }

    /**
     * False on any launch other than the first. On first launch it is true before any replay, then
     * only more than 5 units after the last replay started. With lastDeferredTime 100, 105 gives
     * false and 106 gives true. Math.abs also lets a clock that moved backward by more than 5
     * pass.
     */
    private boolean needDeferred() {
        final boolean isFirstLaunch = CommonUtils.isFirstLaunch();
        Logger.getInstance().debug("JMlinkInterfaceImpl", "mlink needDeferred isFirstLaunch:" + isFirstLaunch, null);
        if (!isFirstLaunch) {
            return false;
        } else {
            if (lastDeferredTime == 0) {
                return true; // no call deferredRouter
            } else {
                return Math.abs(CommonUtils.currentTime() - lastDeferredTime) > 5L;
            }
        }
    }

    @Override
    public String getParam(String key) {
        if (!initialized.get()) {
            return null;
        }
        if (EmptyChecker.isNotEmpty(key)) {
            Map<String, String> map = LocalStorage.getInstance().getParams();
            return map.get(key);
        }
        return null;
    }

    @Override
    public Map<String, String> getParams() {
        if (!initialized.get()) {
            return null;
        }
        return LocalStorage.getInstance().getParams();
    }

    /**
     * Routes pendingUri on first launch without the usual "mv" event and then always reports an
     * "mi" event. If doRouter returns null (no handler set, or throttled), the result is rebuilt
     * here: from the DPL config entry for mw_mk when it has a dp value, otherwise from the raw
     * query. The params are then stored, so getParams still sees them.
     */
    private void doDeferredRouter(final String ot) {
        // needSend is false, so recordRouteParams stores the params but sends nothing. The
        // caller's ot ("clip" or "replay") travels as the it value.
        JMLinkResult mLinkResult = doRouter(pendingUri, false, "replay", ot);
        if (mLinkResult == null) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "doDeferredRouter failed retry get params", null);
            PreDealResult preDealResult = new PreDealResult();
            UriParser.preDeal(pendingUri, preDealResult);
            // The DPL map is built only on this fallback path, from stored config, and only if it
            // is still empty.
            initDplMap();
            String mlinkKey = pendingUri.getQueryParameter("mw_mk");
            DplsConfigResponse.DPLsData mDplsData = null;
            if (mlinkKey != null) {
                mDplsData = dplsMap.get(mlinkKey);
            }
            if (mDplsData != null && mDplsData.dp != null) {
                final Uri uri = Uri.parse(mDplsData.dp);
                mLinkResult = UriParser.parseDpl(preDealResult.realUri, uri, mlinkKey, mlinkKey);
            } else {
                Map map = UriParser.parseQuery(preDealResult.realUri.getEncodedQuery());
                mLinkResult = new JMLinkResult(false, map);
            }
            // doRouter copies dynp and cp params itself; this rebuilt result has to copy them by
            // hand.
            mLinkResult.dynpParams = preDealResult.dynpParams;
            if(preDealResult.cpParams != null){
                mLinkResult.params.putAll(preDealResult.cpParams);
            }
            recordRouteParams(mLinkResult.params, mLinkResult.dynpParams, pendingUri, false, null, ot, true);
        }
        // Here ot is passed as null and the caller's tag as it, unlike the "mv" event sent from
        // recordRouteParams.
        sendJMLinkEvent(mLinkResult.params, mLinkResult.dynpParams,"mi", pendingUri.getQueryParameter("mw_wid"), null, ot, true);
    }

    /**
     * Returns null when there is nowhere to deliver the link or when needRouter refuses. Otherwise
     * it returns the parsed result, or a flag-false result from routeToDefault. Handlers are tried
     * in order: the callback for mw_mk, the annotated activity for mw_mk, the registered response,
     * then the default route.
     */
    private JMLinkResult doRouter(Uri uri, boolean needSend, String ot, String it) {
        JMLinkCallback defaultMLinkCallback = callbackMap.get("jm_router_default");
        if (registeredResponse == null && defaultMLinkCallback == null
                && EmptyChecker.isEmpty(AnnotationRouter.getDefaultActivity())) {
            Logger.getInstance().error("JMlinkInterfaceImpl", "The method of register() and registerDefault() or @MLinkDefaultRouter must be called before the router method", null);
            return null;
        }
        if (!needRouter()) {
            return null;
        }

        PreDealResult preDealResult = new PreDealResult();
        // Stamped before parsing, so even a link that ends in the default route holds back the
        // next routing pass.
        lastRouteTime = CommonUtils.currentTime();
        Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink doRouter origin uri = " + uri, null);
        UriParser.preDeal(uri, preDealResult);
        // mw_mk is read from the link as given, while the params come from the realUri produced by
        // preDeal.
        String mlinkKey = uri.getQueryParameter("mw_mk");
        JMLinkResult mLinkResult = UriParser.parse(preDealResult.realUri);
        mLinkResult.dynpParams = preDealResult.dynpParams;
        Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink preDealResult mlink key = " + mlinkKey + ", mLinkResult flag = " + mLinkResult.flag, null);

        // A parse flag of false means the link matched no route. Its query goes to the default
        // handler instead.
        if (!mLinkResult.flag) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink routeToDefault realUri = " + preDealResult.realUri, null);
            return routeToDefault(preDealResult);
        }
        JMLinkCallback mLinkCallback = null;
        if (mlinkKey != null) {
            mLinkCallback = callbackMap.get(mlinkKey);
        }
        String annotationActivityName = null;
        if (mlinkKey != null) {
            annotationActivityName = AnnotationRouter.getRouterMap().get(mlinkKey);
        }
        if(EmptyChecker.isNotEmpty(preDealResult.cpParams)){
            mLinkResult.params.putAll(preDealResult.cpParams);
        }
        // Params are stored, and an "mv" event is sent when needSend is true, before any handler
        // runs, so the stored params do not depend on which handler takes the link.
        recordRouteParams(mLinkResult.params, mLinkResult.dynpParams, uri, needSend, ot, it, CommonUtils.isFirstLaunch());
        if (mLinkCallback != null) {
            Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink doRouter real uri = " + uri + ", paramMap:" + mLinkResult.params, null);
            // The key callback receives the realUri from preDeal, not the original link. The
            // registered response is notified as well.
            mLinkCallback.execute(mLinkResult.params, preDealResult.realUri);
            notifyResponse(mLinkResult, uri, ot, mlinkKey);
            return mLinkResult;
        }
        if (EmptyChecker.isNotEmpty(annotationActivityName)) {
            try {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink doRouter real annotationClassName = " + annotationActivityName + ", paramMap:" + mLinkResult.params, null);
                // Opens the activity named in the annotation table for this key. If the class
                // cannot be found, the error is logged and routing falls through to the next
                // handler.
                JMLinkIntentBuilder.buildNewIntent(mLinkResult.params, appContext, Class.forName(annotationActivityName));
                notifyResponse(mLinkResult, uri, ot, mlinkKey);
                return mLinkResult;
            } catch (ClassNotFoundException e) {
                Logger.getInstance().error("JMlinkInterfaceImpl", "MagicWindow Warning: Please make sure Activity names set " +
                        "for @JMLinkRouter are correct! Error while looking for activity " + annotationActivityName, e);
            }
        }
        if (registeredResponse != null) { //有新的回调，不发旧的回调
            Logger.getInstance().debug("JMlinkInterfaceImpl", "new callback only, old callback isn't setting", null);
            notifyResponse(mLinkResult, uri, ot, mlinkKey);
            return mLinkResult;
        }
        Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink routeToDefault realUri = " + preDealResult.realUri, null);
        return routeToDefault(preDealResult);
    }

    /**
     * Only reaches the registered response when one is set. It writes mw_mk into the same params
     * map the key callback or activity already received, and maps ot to the reported source.
     */
    private void notifyResponse(JMLinkResult mLinkResult, Uri uri, String ot, String mlinkKey) {
        if (registeredResponse != null) {
            if (EmptyChecker.isNotEmpty(mlinkKey)) {
                mLinkResult.params.put("mw_mk", mlinkKey);
            }

            JMLinkResponseObj responseObj = new JMLinkResponseObj();
            responseObj.uri = uri;
            responseObj.paramMap = mLinkResult.params;
            responseObj.source = toSource(ot);
            registeredResponse.response(responseObj);
        }
    }

    /**
     * Stores four link values. The third is mw_ck when that is non-empty and mw_mlink_appid
     * otherwise. The "mv" event is sent only when needSend is true.
     */
    private void recordRouteParams(Map paramMap, Map dynpMap, Uri uri, boolean needSend, String ot, String it, boolean isFirstLaunch) {
        if (EmptyChecker.isNotEmpty(uri.getQueryParameter("mw_ck"))) {
            LocalStorage.getInstance().saveLinkParams(uri.getQueryParameter("mw_mk"),
                    uri.getQueryParameter("mw_slk"),
                    uri.getQueryParameter("mw_ck"),
                    uri.getQueryParameter("mw_tk"));
        } else {
            LocalStorage.getInstance().saveLinkParams(uri.getQueryParameter("mw_mk"),
                    uri.getQueryParameter("mw_slk"),
                    uri.getQueryParameter("mw_mlink_appid"),
                    uri.getQueryParameter("mw_tk"));
        }
        if (needSend) {
            sendJMLinkEvent(paramMap, dynpMap,"mv", 
                    uri.getQueryParameter("mw_wid"),
                    ot, it, isFirstLaunch);
        }
    }

    /**
     * Always returns a new result with flag false and null params; only the handlers see the
     * query. With no preDealResult, the default callback gets an empty map and a null URI, and the
     * default activity opens without params. When neither exists, the error is logged only if no
     * registered response is set.
     */
    private JMLinkResult routeToDefault(PreDealResult preDealResult) {
        JMLinkResult mLinkResult = new JMLinkResult(false, null);
        JMLinkCallback defaultMLinkCallback = callbackMap.get("jm_router_default");
        if (preDealResult == null) {
            if (defaultMLinkCallback != null) {
                defaultMLinkCallback.execute(new HashMap(), null);
            } else if (EmptyChecker.isNotEmpty(AnnotationRouter.getDefaultActivity())) {
                try {
                    JMLinkIntentBuilder.buildIntent(
                            appContext, Class.forName(AnnotationRouter.getDefaultActivity()));
                } catch (ClassNotFoundException e) {
                    Logger.getInstance().error("JMlinkInterfaceImpl", "MagicWindow Warning: Please make sure Activity names " +
                            "set for @MLinkDefaultRouter are correct!" +
                            " Error while looking for activity " + AnnotationRouter.getDefaultActivity(), e);
                }
            } else { // 未设置路由回调; 路由接口和注解都没有

                if (registeredResponse == null) {
                    Logger.getInstance().error("JMlinkInterfaceImpl", "mLink The method of registerDefault() or @MLinkDefaultRouter must be called before the router method", null);
                }
            }
            return mLinkResult;
        }
        // Merges cp params over the realUri's query, so a key present in both takes the cp value.
        Map defaultQueryMap = UriParser.parseQuery(preDealResult.realUri.getEncodedQuery());
        if(EmptyChecker.isNotEmpty(preDealResult.cpParams)){
            defaultQueryMap.putAll(preDealResult.cpParams);
        }
        if (defaultMLinkCallback != null) {
            defaultMLinkCallback.execute(defaultQueryMap, preDealResult.realUri);
            Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink defaultMLinkCallback query = " + defaultQueryMap, null);
        } else if (EmptyChecker.isNotEmpty(AnnotationRouter.getDefaultActivity())) {
            try {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink annotation default query = " + defaultQueryMap + ", annotation default activity Name = " + AnnotationRouter.getDefaultActivity(), null);
                JMLinkIntentBuilder.buildNewIntent(defaultQueryMap, appContext, Class.forName(AnnotationRouter.getDefaultActivity()));
            } catch (ClassNotFoundException e) {
                Logger.getInstance().error("JMlinkInterfaceImpl", "mLink MagicWindow Warning: Please make sure Activity names set for @MLinkDefaultRouter are correct! Error while looking for activity " + AnnotationRouter.getDefaultActivity(), e);
            }
        } else {
            Logger.getInstance().error("JMlinkInterfaceImpl", "mLink default callback is null", null);
        }
        return mLinkResult;
    }

    /**
     * Maps a route tag to the reported source. For example, "al" gives SCHEME, "code" gives
     * REPLAY, and null, empty or any other tag gives UNKNOWN.
     */
    private JMLinkResponseObj.Source toSource(String ot) {
        if (EmptyChecker.isNotEmpty(ot)) {
            if ("scheme".equals(ot)
                    || "auto_scheme".equals(ot)
                    || "al".equals(ot)) {
                return JMLinkResponseObj.Source.SCHEME;
            } else if ("clip".equals(ot)
                    || "code".equals(ot)
                    || "replay".equals(ot)) {
                return JMLinkResponseObj.Source.REPLAY;
            }
        }
        return JMLinkResponseObj.Source.UNKNOWN;
    }

    /**
     * Compared by reference with Uri.EMPTY, the value requestReplay stores after a failed request.
     * Only null or that marker can be replaced, so the first real link wins.
     */
    private void setPendingUri(Uri uri) {
        if (pendingUri == null || pendingUri == Uri.EMPTY) {
            pendingUri = uri;
        }
    }

    /**
     * Returns the cached config when present. Otherwise it parses the stored JSON and keeps the
     * result. Missing or unparsable JSON gives null without caching, so the next call tries again.
     */
    private DplsConfigResponse loadDplsConfig() {
        if (dplsConfig != null) {
            return dplsConfig;
        }
        String config = LocalStorage.getInstance().getDplsConfig();
        if (EmptyChecker.isNotEmpty(config)) {
            try {
                dplsConfig = JsonMapper.fromJson(new JSONObject(config), DplsConfigResponse.class);
                return dplsConfig;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the map only while it is empty and the config passes CryptoUtils.isValid. When
     * entries share a k value, the later one replaces the earlier.
     */
    private void initDplMap() {
        if (EmptyChecker.isEmpty(dplsMap)) {
            DplsConfigResponse dplsConfigResponse = loadDplsConfig();
            if (CryptoUtils.isValid(dplsConfigResponse)) {
                List<DplsConfigResponse.DPLsData> dplsDataList = dplsConfigResponse.getDPLs();
                if (EmptyChecker.isNotEmpty(dplsDataList)) {
                    for (DplsConfigResponse.DPLsData data : dplsDataList) {
                        Logger.getInstance().debug("JMlinkInterfaceImpl", "mLink initDplMap data.k = "
                                + data.k + ", dpls uri = " + data.dp, null);
                        dplsMap.put(data.k, data);
                    }
                }
            }
        }
    }

    /**
     * Fetches fresh config from the server URL derived from whatever config is loaded at call
     * time, which may be cached or null. Success is saved and errors are only logged.
     */
    private void fetchSdkConfig() {
        SdkConfigRequest request = new SdkConfigRequest(ConfigHelper.getServerUrl(sdkConfig), new ResponseCallback<SdkConfigResponse>() {
            @Override
            public void onSuccess(SdkConfigResponse response) {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "mlink getSdkConfig success content = " + response, null);
                saveSdkConfig(response);
            }

            @Override
            public void onError(Exception e) {
                Logger.getInstance().error("JMlinkInterfaceImpl", "mlink getSdkConfig onFail." + e.getMessage(), e);
            }
        });
        request.send();
    }

    /**
     * An invalid response is ignored. A valid one is stored as JSON with the fetch time and the
     * SDK version string, which ConfigHelper.needRefresh can compare on the next init, and then
     * replaces the in-memory config.
     */
    private void saveSdkConfig(SdkConfigResponse response) {
        try {
            if (CryptoUtils.isValid(response)) {
                LocalStorage.getInstance().setSdkConfig(JsonMapper.toJson(response));
                LocalStorage.getInstance().setConfigTime(CommonUtils.currentTime());
                LocalStorage.getInstance().setConfigVersion("1.2.3");
                sdkConfig = response; // 缓存到内存里
            }
        } catch (Exception e) {
            Logger.getInstance().error("JMlinkInterfaceImpl", "save sdkConfig error." + e.getMessage(), e);
        }
    }

    /**
     * Builds and queues an analytics event: "mv" from recordRouteParams, "mi" from
     * doDeferredRouter. Optional fields are set only when non-empty, and device details are
     * gathered at send time. fsApp is 1 on first launch and 0 otherwise.
     */
    private void sendJMLinkEvent(Map paramMap, Map dynpMap, String eventType, String mw_wid, String ot, String it, boolean isFirstLaunch) {

        JMLinkEvent jmLinkEvent = new JMLinkEvent();
        jmLinkEvent.eventType = eventType;
        if (EmptyChecker.isNotEmpty(LocalStorage.getInstance().getReportParam())) {
            jmLinkEvent.p = LocalStorage.getInstance().getReportParam();
        }
        if (EmptyChecker.isNotEmpty(paramMap)) {
            jmLinkEvent.ps = paramMap;
        }
        if(EmptyChecker.isNotEmpty(dynpMap)){
            jmLinkEvent.dynp = dynpMap;
        }
        if(EmptyChecker.isNotEmpty(ot)){
            jmLinkEvent.ot = ot;
        }
        if (EmptyChecker.isNotEmpty(it)){
            jmLinkEvent.it = it;
        }
        if (EmptyChecker.isNotEmpty(mw_wid)) {
            jmLinkEvent.wakeId = mw_wid;
        }
        DeviceInfo dInfo = new DeviceInfo();
        dInfo.dpr = DeviceUtils.getDevicePixelRatio(appContext);
        dInfo.t = System.currentTimeMillis();
        dInfo.localIP = DeviceUtils.getLocalIpAddresses();
        dInfo.brand = DeviceUtils.getBrand();
        dInfo.model = DeviceUtils.getModel();
        dInfo.buildId = DeviceUtils.getBuildId();
        dInfo.memory = DeviceUtils.getMemory(appContext);
        dInfo.sWidth = DeviceUtils.getScreenWidth(appContext, 0);
        dInfo.sHeight = DeviceUtils.getScreenHeight(appContext, 0);
        dInfo.osv = DeviceUtils.getOsVersion();
        jmLinkEvent.deviceInfo = dInfo;
        jmLinkEvent.fsApp = isFirstLaunch ? 1 : 0;
        jmLinkEvent.saveAndSend();
    }

    /**
     * Watches activity start and stop counts to detect moves to the foreground and background.
     * Coming to the foreground may read a clipboard code and route it.
     */
    private void registerLifecycle(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // 4.0以上系统才能监听Activity的生命周期
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Number of started but not yet stopped activities. A change from 0 to 1 marks a
                // move to the foreground.
                private int startedCount = 0;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    startedCount++;
                    // Skipped within 1 unit of a replay start, so that replay and this check do
                    // not both act on the same clipboard content. For example, with
                    // lastDeferredTime 300, a start at 301 is skipped and one at 302 reads the
                    // clipboard.
                    if (startedCount == 1
                            && CommonUtils.currentTime() - lastDeferredTime > 1
                            && canReadClip()) { // 切换到前台
                        Logger.getInstance().debug("JMlinkInterfaceImpl", "in front desk", null);
                        if (ConfigHelper.isClipEnabled(sdkConfig)) {
                            ClipboardReader.read(appContext, new ClipCallback() {
                                @Override
                                public void onClip(ClipData clipData) {
                                    // Only codes are routed here; a clipboard link is left for
                                    // replay to handle.
                                    if (clipData != null && clipData.isCode()) {
                                        Logger.getInstance().debug("JMlinkInterfaceImpl", "use clip code", null);
                                        routeByCode(clipData.getContent());
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Reaching zero resets the clipboard reader, so the next return to the
                    // foreground reads the clipboard again.
                    startedCount--;
                    if (startedCount == 0) { //切换到后台
                        ClipboardReader.reset();
                    }
                    if (startedCount < 0) {
                        startedCount = 0; // 容错
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    /**
     * Exchanges a clipboard code for a link and routes it with ot "code". Unlike replay, there is
     * no callback, and failure is only logged.
     */
    private void routeByCode(String code) {
        JMLinkCodeRequest jmLinkCodeRequest = new JMLinkCodeRequest(ConfigHelper.getServerUrl(sdkConfig),
                code, new ResponseCallback<JMLinkCodeResponse>() {
            @Override
            public void onSuccess(JMLinkCodeResponse response) {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "get jmlink code success response = " + response, null);
                if (CryptoUtils.isValid(response)) {
                    int allow = response.allow;
                    String url = response.url;
                    if (allow == 1 && EmptyChecker.isNotEmpty(url)) {
                        doRouter(Uri.parse(url), true, "code", null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.getInstance().debug("JMlinkInterfaceImpl", "get jmlink code onFail." + e.getMessage(), null);
            }
        });

        jmLinkCodeRequest.send();
    }

    private boolean isMainThread() {
        // Threads without a Looper get null from myLooper, so they count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
