/*
 * Template for encrypted JSON POST requests: subclasses supply a body and two timeouts, and send()
 * applies them through Request before adding the request to the RequestQueue. When buildBody
 * returns null, nothing is queued and the listener gets an error instead.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.core.network.RequestQueue;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;

import org.json.JSONObject;

/**
 * 以 JSON 格式为请求的。此类用来构建 Request Body。
 */
public abstract class JsonBodyRequest<T> extends Request<T> {

    public JsonBodyRequest(HttpMethod method, String url, ResponseCallback<T> listener) {
        super(method, url, listener, true);
    }

    /**
     * 构建 Request body
     * @return body
     */
    abstract JSONObject buildBody();

    abstract int getConnectTimeoutMillis();

    abstract int getReadTimeoutMillis();

    /**
     * Timeouts are set only after a non-null body. Request's setters throw
     * IllegalArgumentException for negative values, and that exception would leave send()
     * unhandled.
     */
    private boolean prepareBody() {
        boolean useAble = true;
        JSONObject body = buildBody();

        if(null != body)
        {
            setJsonBody(body);
            setConnectTimeout(getConnectTimeoutMillis());
            setReadTimeout(getReadTimeoutMillis());
        }else
        {
            this.onError(new JMLinkException("build body failed exception"));
            useAble = false;
        }
        return useAble;
    }

    public void send(){
        if(prepareBody())
            RequestQueue.getInstance().add(this);
    }
}
