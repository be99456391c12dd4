/*
 * Fetches the SDK configuration. Server content is used when present. A code-0 reply with no
 * content falls back to the locally stored config, or to ConfigHelper's default when nothing is
 * stored. Every branch that builds a result copies the envelope code onto it; a non-zero code with
 * no content gives null, which Request reports as an error.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import android.os.Build;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.utils.ConfigHelper;
import cn.jiguang.jmlinksdk.utils.DeviceUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.utils.LocalStorage;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigRequest extends JsonBodyRequest<SdkConfigResponse> {

    /**
     * Only the base URL is needed, because the body holds just the app key and device fields.
     */
    public SdkConfigRequest(String baseUrl, ResponseCallback<SdkConfigResponse> listener) {
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.SDK_CONFIG_PATH , listener);
    }

    @Override
    JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("ak", Logger.getInstance().getAppKey());
            body.put("os", DeviceUtils.getOsName());
            // osv here is Build.VERSION.RELEASE; the other requests call
            // DeviceUtils.getOsVersion().
            body.put("osv", Build.VERSION.RELEASE);
            body.put("sv", "1.2.3");
            body.put("mb", Build.BRAND);
            body.put("mt", Build.MODEL);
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
     * Content present is parsed whatever the code. Some cases: code 0 with empty content and
     * nothing stored gives the default config with code 0, while code 5 with empty content gives
     * null.
     */
    protected SdkConfigResponse parseSdkConfig(ResponseEntity responseEntity){
        if(null == responseEntity) return null;

        SdkConfigResponse resp = null;
        if(EmptyChecker.hasText(responseEntity.content))
        {
            try
            {
                JSONObject configJson = new JSONObject(responseEntity.content);
                resp = JsonMapper.fromJson(configJson, SdkConfigResponse.class);
                resp.code = responseEntity.code;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(responseEntity.code == 0)
        {
            // 无返回内容时，使用本地保存的配置，否则使用默认配置
            String configStr = LocalStorage.getInstance().getSdkConfig();
            if(EmptyChecker.isNotEmpty(configStr))
            {
                try
                {
                    JSONObject configJson = new JSONObject(configStr);
                    resp = JsonMapper.fromJson(configJson, SdkConfigResponse.class);
                    resp.code = responseEntity.code;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else
            {
                // The default config is used only when local storage holds no config text.
                resp = ConfigHelper.defaultConfig();
                resp.code = responseEntity.code;
            }
        }

        return resp;
    }

    @Override
    protected SdkConfigResponse parseResponse(ResponseEntity entity) {
       return parseSdkConfig(entity);
    }
}
