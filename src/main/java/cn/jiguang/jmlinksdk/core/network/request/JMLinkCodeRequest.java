/*
 * Posts a device code, together with the app key and device fields, to the code endpoint and maps
 * the decrypted reply into a JMLinkCodeResponse. JsonBodyRequest.send calls buildBody to make the
 * body. The reply comes back through Request.handleResponse, which calls parseResponse and reports
 * an error when that returns null.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import android.os.Build;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.models.response.JMLinkCodeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class JMLinkCodeRequest extends JsonBodyRequest<JMLinkCodeResponse> {

    private String deviceCode;

    public JMLinkCodeRequest(String baseUrl, String deviceCode, ResponseCallback<JMLinkCodeResponse> listener) {
        // Goes through JsonBodyRequest, which always asks Request to encrypt the body with a new
        // session key.
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.JMLINK_CODE_PATH , listener);
        this.deviceCode = deviceCode;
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
            body.put("mc", deviceCode);
        } catch (JSONException e) {
            e.printStackTrace();
            // After a JSONException the body is null, and prepareBody turns that into an onError
            // callback instead of queueing the request.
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
     * Returns null for a null entity, empty content or content that fails to parse, and
     * handleResponse reports each of these as a parse failure. The envelope code is copied onto
     * the mapped result so callers see it with the payload fields.
     */
    protected JMLinkCodeResponse parseJMLinkCode(ResponseEntity responseEntity){
        if(null == responseEntity) return null;

        JMLinkCodeResponse resp = null;
        if(EmptyChecker.hasText(responseEntity.content))
        {
            try
            {
                JSONObject configJson = new JSONObject(responseEntity.content);
                resp = JsonMapper.fromJson(configJson, JMLinkCodeResponse.class);
                resp.code = responseEntity.code;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resp;
    }

    @Override
    protected JMLinkCodeResponse parseResponse(ResponseEntity entity) {
       return parseJMLinkCode(entity);
    }
}
