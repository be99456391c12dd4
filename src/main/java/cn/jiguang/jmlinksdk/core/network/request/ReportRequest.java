/*
 * POSTs a JSON body holding Logger's appKey, the SDK version and the events array to the base URL
 * plus REPORT_PATH, with 10-second connect and read timeouts. The raw response entity is passed
 * back unparsed, so the caller decides whether the server accepted it.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import cn.jiguang.jmlinksdk.ApiPaths;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报事件（JMLinkEvent），一次带上所有未发送的事件。
 */
public class ReportRequest extends JsonBodyRequest<Request.ResponseEntity> {
    /**
     * Stored by reference: the body puts this same array object rather than a copy.
     */
    private JSONArray events;

    public ReportRequest(String baseUrl, JSONArray events, ResponseCallback<ResponseEntity> listener) {
        super(Request.HttpMethod.POST, baseUrl + ApiPaths.REPORT_PATH, listener);
        this.events = events;
    }

    @Override
    JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("ak", Logger.getInstance().getAppKey());
            body.put("sv", "1.2.3");
            body.put("events", events);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put leaves body null instead of a partly filled object.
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

    @Override
    protected ResponseEntity parseResponse(ResponseEntity entity) {
        // Identity parse: the listener receives the entity exactly as it was received.
        return entity;
    }
}
