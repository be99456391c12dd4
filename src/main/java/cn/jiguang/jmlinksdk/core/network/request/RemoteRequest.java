/*
 * Reports an opened link URI, with the app key and device fields, to the remote endpoint and maps
 * the decrypted reply into a RemoteResponse. Unlike the code and config requests, parseRemote does
 * not copy the envelope code onto the result.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import android.net.Uri;
import android.os.Build;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.models.response.RemoteResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRequest extends JsonBodyRequest<RemoteResponse> {
    /**
     * buildBody calls toString and getQueryParameter on this URI, so it has to be non-null by the
     * time send runs.
     */
    private Uri linkUri;

    public RemoteRequest(String baseUrl, Uri linkUri, ResponseCallback<RemoteResponse> listener) {
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.REMOTE_PATH , listener);
        this.linkUri = linkUri;
    }

    @Override
    JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("ak", Logger.getInstance().getAppKey());
            body.put("os", DeviceUtils.getOsName());
            body.put("osv", DeviceUtils.getOsVersion());
            body.put("sv", "1.2.3");
            body.put("mb", Build.BRAND);
            body.put("mt", Build.MODEL);
            body.put("lp", linkUri.toString());
            // wakeId is added only when the mw_wid query parameter is non-empty. For example, a
            // link ending in "?mw_wid=abc" gives wakeId "abc", and a link without that parameter
            // leaves the key out.
            if(EmptyChecker.isNotEmpty(linkUri.getQueryParameter("mw_wid")))
                body.put("wakeId", linkUri.getQueryParameter("mw_wid"));

        } catch (JSONException e) {
            e.printStackTrace();
            body = null;
        }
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

    /**
     * A null entity, blank content or unparseable JSON all give null, which handleResponse reports
     * through onError as a parse failure.
     */
    protected RemoteResponse parseRemote(ResponseEntity responseEntity){
        if(null == responseEntity) return null;

        RemoteResponse resp = null;
        if(EmptyChecker.hasText(responseEntity.content))
        {
            try
            {
                JSONObject configJson = new JSONObject(responseEntity.content);
                resp = JsonMapper.fromJson(configJson, RemoteResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resp;
    }

    @Override
    protected RemoteResponse parseResponse(ResponseEntity entity) {
       return parseRemote(entity);
    }
}
