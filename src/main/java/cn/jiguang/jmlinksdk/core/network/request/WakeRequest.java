/*
 * Reports the wakeId from an opened URI to the wake endpoint with the app key and device fields,
 * and does not use the reply. The listener passed to the base class is null, and parseResponse
 * returns null for every reply.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报 wakeId 的请求，不解析返回值。
 */
public class WakeRequest extends JsonBodyRequest<Object> {
    private Uri wakeUri;

    public WakeRequest(String baseUrl, Uri uri) {
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.WAKE_PATH , null);
        wakeUri = uri;
    }

    @Override
    JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            // wakeId is added only when mw_wid is present and non-empty, so the request can be
            // sent without it.
            if(EmptyChecker.isNotEmpty(wakeUri.getQueryParameter("mw_wid")))
                body.put("wakeId", wakeUri.getQueryParameter("mw_wid"));
            body.put("os", DeviceUtils.getOsName());
            body.put("osv", DeviceUtils.getOsVersion());
            body.put("sv", "1.2.3");
            body.put("mb", Build.BRAND);
            body.put("mt", Build.MODEL);
            body.put("ak", Logger.getInstance().getAppKey());
        } catch (JSONException e) {
            e.printStackTrace();
            body = null;
        }
        // Logs the built body at error level.
        Log.e("WakeRequest", "jsonObject:"+body.toString());
        return body;
    }

    @Override
    int getConnectTimeoutMillis() {
        return 10000;
    }

    @Override
    int getReadTimeoutMillis() {
        return 10000;
    }


    @Override
    protected Object parseResponse(ResponseEntity entity) {
        // Logs the envelope and returns null, so handleResponse treats every reply as a parse
        // failure and calls onError.
        Log.e("WakeRequest", "content:"+entity);
        return null;
    }
}
