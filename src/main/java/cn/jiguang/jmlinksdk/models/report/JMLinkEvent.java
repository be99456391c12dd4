/*
 * Holds one routing event. saveAndSend appends it to the event list that LocalStorage keeps as
 * JSON array text, then posts the whole list with ReportRequest to the URL that ConfigHelper takes
 * from the stored SDK config. On success CryptoUtils.isValid judges the answer, and a valid one
 * removes, from the front of the stored list, as many events as were sent.
 */
package cn.jiguang.jmlinksdk.models.report;

import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.core.network.request.ReportRequest;
import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;
import cn.jiguang.jmlinksdk.utils.ConfigHelper;
import cn.jiguang.jmlinksdk.utils.CryptoUtils;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.utils.LocalStorage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 路由事件："mv" 为打开链接，"mi" 为安装后的延迟路由。
 */
public class JMLinkEvent {
    public String eventType;
    public String p;
    public Map ps;
    public Map dynp;
    public String ot;
    public String it;
    public String wakeId;
    public DeviceInfo deviceInfo;
    public int fsApp;

    /**
     * Keeps the event with the unsent ones and sends them all; an answer with code 0 drops
     * them, anything else keeps them for the next event.
     */
    public void saveAndSend() {
        try {
            // Stored text that is not a JSON array throws here and is caught at the end, so the
            // event is neither saved nor sent.
            final JSONArray events = new JSONArray(LocalStorage.getInstance().getEvents());
            events.put(new JSONObject(JsonMapper.toJson(this)));
            // Saving before sending means a lost or failed request still leaves the event stored
            // for the next call.
            LocalStorage.getInstance().setEvents(events.toString());
            new ReportRequest(ConfigHelper.getServerUrl(storedConfig()), events,
                    new ResponseCallback<Request.ResponseEntity>() {
                        @Override
                        public void onSuccess(Request.ResponseEntity response) {
                            if (CryptoUtils.isValid(response)) {
                                // The count is fixed when the request is built: if 3 events were
                                // sent and a 4th was saved meanwhile, dropSent(3) keeps only the
                                // 4th.
                                dropSent(events.length());
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Logger.getInstance().debug("JMLinkEvent", "report failed, kept for the next event", e);
                        }
                    }).send();
        } catch (Exception e) {
            Logger.getInstance().error("JMLinkEvent", "save event failed", e);
        }
    }

    /**
     * Gives null when no config text is stored.
     */
    private static SdkConfigResponse storedConfig() throws Exception {
        String config = LocalStorage.getInstance().getSdkConfig();
        return EmptyChecker.isEmpty(config) ? null : JsonMapper.fromJson(new JSONObject(config), SdkConfigResponse.class);
    }

    /**
     * Copies the entries from index count onward into a new array; a count at or beyond the length
     * leaves an empty list.
     */
    private static void dropSent(int count) {
        try {
            JSONArray stored = new JSONArray(LocalStorage.getInstance().getEvents());
            JSONArray left = new JSONArray();
            for (int i = count; i < stored.length(); i++) {
                left.put(stored.get(i));
            }
            LocalStorage.getInstance().setEvents(left.toString());
        } catch (Exception e) {
            Logger.getInstance().error("JMLinkEvent", "drop sent events failed", e);
        }
    }
}
