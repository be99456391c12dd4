/*
 * Sends a device fingerprint payload to the replay endpoint, using timeouts from the caller
 * instead of the fixed values the other requests use. The body nests a deviceInfo object holding
 * the pixel ratio, a timestamp, local IPs, hardware details and memory, and sends fsApp as 1 or 0.
 * Device values are read through JMlinkInterfaceImpl.appContext when send builds the body.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.core.JMlinkInterfaceImpl;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.models.response.ReplayResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplayRequest extends JsonBodyRequest<ReplayResponse> {

    /**
     * prepareBody passes both timeouts to Request's setters, so a negative value makes send throw
     * IllegalArgumentException.
     */
    private int connectTimeoutMillis;
    private int readTimeoutMillis;
    private boolean fsApp;

    public ReplayRequest(String baseUrl,int connectTimeoutMs, int readTimeoutMs,boolean fsApp, ResponseCallback<ReplayResponse> listener) {
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.REPLAY_PATH , listener);

        this.connectTimeoutMillis = connectTimeoutMs;
        this.readTimeoutMillis = readTimeoutMs;
        this.fsApp = fsApp;

    }

    @Override
    JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("ak", Logger.getInstance().getAppKey());
            body.put("av", DeviceUtils.getAppVersion(JMlinkInterfaceImpl.appContext));
            body.put("sv", "1.2.3");
            body.put("fp", DeviceUtils.getFingerprint(JMlinkInterfaceImpl.appContext));
            body.put("d", DeviceUtils.getDeviceId(JMlinkInterfaceImpl.appContext));
            body.put("os", DeviceUtils.getOsName());
            body.put("osv", DeviceUtils.getOsVersion());
            body.put("mf", DeviceUtils.getManufacturer());
            body.put("sr", DeviceUtils.getScreenResolution(JMlinkInterfaceImpl.appContext));

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("dpr",DeviceUtils.getDevicePixelRatio(JMlinkInterfaceImpl.appContext));
            // The timestamp is taken when the body is built, which happens at send time, not when
            // the request is constructed.
            deviceInfo.put("t", System.currentTimeMillis());
            List<String> ips = DeviceUtils.getLocalIpAddresses();
            // The localIP array is added only when at least one address is found; otherwise the
            // key is left out rather than sent empty.
            if(EmptyChecker.hasElements(ips))
            {
                JSONArray localIPs = new JSONArray();
                for(String ip:ips)
                    localIPs.put(ip);
                deviceInfo.put("localIP", localIPs);
            }
            deviceInfo.put("brand", DeviceUtils.getBrand());
            deviceInfo.put("model", DeviceUtils.getModel());
            deviceInfo.put("buildId", DeviceUtils.getBuildId());
            deviceInfo.put("memory", DeviceUtils.getMemory(JMlinkInterfaceImpl.appContext));

            body.put("deviceInfo", deviceInfo);
            // Sent as an integer flag: true becomes 1 and false becomes 0.
            body.put("fsApp", fsApp ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            body = null;
        }
        return body;
    }

    @Override
    int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    @Override
    int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    /**
     * Maps the content into a ReplayResponse. A null entity, blank content or a parse failure
     * gives null, and the envelope code is not copied onto the result.
     */
    protected ReplayResponse parseReplay(ResponseEntity responseEntity){
        if(null == responseEntity) return null;

        ReplayResponse resp = null;
        if(EmptyChecker.hasText(responseEntity.content))
        {
            try
            {
                JSONObject configJson = new JSONObject(responseEntity.content);
                resp = JsonMapper.fromJson(configJson, ReplayResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resp;
    }

    @Override
    protected ReplayResponse parseResponse(ResponseEntity entity) {
       return parseReplay(entity);
    }
}
