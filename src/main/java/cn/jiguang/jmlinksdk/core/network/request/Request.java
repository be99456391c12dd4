/*
 * Base for every request here. It holds the URL, method, headers, body, priority and timeouts, can
 * encrypt the JSON body, and turns raw response bytes into a typed result delivered through
 * ResponseDispatcher. When encryption is on, setJsonBody makes a new sessionKey that
 * toResponseEntity later uses for decryption, so the body must be set before its response is
 * handled. compareTo orders requests by priority and then by sequence.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.jmlinksdk.log.Logger;
import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.utils.CryptoUtils;
import cn.jiguang.jmlinksdk.utils.JsonMapper;
import cn.jiguang.jmlinksdk.core.network.ResponseCallback;
import cn.jiguang.jmlinksdk.core.network.ResponseDispatcher;

import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求的简单抽象。处理发送网络请求，解析返回值，处理回调的操作。
 */
public abstract class Request<T> implements Comparable<Request>{

    /**
     * 回调
     */
    private ResponseCallback<T> listener;

    /**
     * 请求（URI)
     */
    private String rawUrl = "";
    /**
     * Filled from rawUrl on the first getUrl call. rawUrl is assigned only at construction, so the
     * cached value matches it.
     */
    private String encodedUrl;


    /**
     * HTTP 方法
     */
    private HttpMethod method = HttpMethod.GET;

    /**
     * 请求头
     */
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * 请求体
     */
    private String body;

    /**
     * 优先级
     */
    protected Priority priority = Priority.NORMAL;

    /**
     * Tie-breaker in compareTo when priorities are equal; it stays 0 unless it is assigned.
     */
    protected int sequence = 0;

    /**
     * 是否使用缓存
     */
    private boolean cacheable = false;

    /**
     * 是否已取消
     */
    protected boolean canceled = false;

    /**
     * 重试次数
     */
    private int retryCount = 2;

    /**
     * 是否需要重试
     */
    private boolean retryEnabled = false;

    /**
     * 分发结果与错误回调
     */
    private ResponseDispatcher dispatcher = new ResponseDispatcher();

    /**
     * 连接超时时间： ms
     */
    private int connectTimeout = 10000;
    /**
     * 读取超时时间：ms
     */
    private int readTimeout = 10000;

    /**
     * 加密相关
     */
    // 是否加，解密
    private boolean encrypted;
    // RSA 公钥
    private static RSAPublicKey publicKey = CryptoUtils.loadPublicKey();
    // 本地生成的 sessionKey。每次构建请求体都会生成一个。用来加，解密报文
    private String sessionKey;

    public Request(HttpMethod method, String url, ResponseCallback<T> listener, boolean encrypted) {
        this.method = method;
        this.rawUrl = url;
        this.listener = listener;
        this.encrypted = encrypted;
    }

    /**
     * 获取 URI。会 Encode URI 中的特殊符号。
     * @return Encoded URI
     */
    public String getUrl() {
        return encodeUrl();
    }

    private String encodeUrl() {
        if (TextUtils.isEmpty(encodedUrl))
            encodedUrl = Uri.encode(rawUrl, "@#&=*+-_.,:!?()/~'%");
        return encodedUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequenceNumber) {
        this.sequence = sequenceNumber;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public void setJsonBody(JSONObject bodyObject) {
        if (bodyObject != null) {
            String body = null;
            if (encrypted) {
                try {
                    // 生成本地会话密钥
                    sessionKey = CryptoUtils.randomKey(16);
                    // 用公钥加密
                    String encodeSessionKey = CryptoUtils.rsaEncrypt(sessionKey, publicKey);
                    // 加时间戳，转为 32 进制字符串
                    long time = System.currentTimeMillis();
                    // Radix 32 text: for example, 1024 ms becomes "100". This prefix is joined to
                    // the JSON text with no separator before encryption.
                    String times = Long.toString(time, 32);
                    // 用 sessionKey 加密
                    String encodedBody = CryptoUtils.encrypt(times+bodyObject.toString(), sessionKey);
                    body = encodedBody;
                    Logger.getInstance().log("Request", "bodyParams = " + bodyObject.toString(), null);

                    // Authorization: appKey:加密后的 sessionKey
                    String authorization = Logger.getInstance().getAppKey() + ":" + encodeSessionKey;
                    // URL_SAFE with NO_WRAP gives one line that uses '-' and '_' in place of '+'
                    // and '/', so the header value holds no line breaks.
                    String base64Authorization = Base64.encodeToString(authorization.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
                    addHeader("Authorization", "Basic " + base64Authorization);
                    // The length is taken from the encrypted text, not from the plain JSON.
                    addHeader("Content-Length", String.valueOf(encodedBody.getBytes().length));
                } catch (Exception e) {
                    // On any crypto failure the local body is still null, so this.body is set to
                    // null below.
                    e.printStackTrace();
                }
            } else {
                body = bodyObject.toString();
            }
            // A null bodyObject skips this block and leaves any earlier body as it was.
            this.body = body;
        }
    }


    public byte[] getBodyBytes() {
        // Returns null for a null body and also for an empty one, because encodeUtf8 turns empty
        // text into null.
        return (body != null ? this.encodeUtf8(this.body) : null);
    }

    private byte[] encodeUtf8(String s){
        if (TextUtils.isEmpty(s)){
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: UTF-8", e);
        }
        return bytes;
    }

    public String getContentType() {
        return "application/json";
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * 连接超时时长
     * @param timeoutMillis 超时时长
     */
    public void setConnectTimeout(int timeoutMillis) {
        // Zero is accepted; only negative values throw.
        if (timeoutMillis < 0) throw new IllegalArgumentException("connect timeoutMillis < 0");
        connectTimeout = timeoutMillis;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) throw new IllegalArgumentException("timeoutMillis < 0");
        readTimeout = timeoutMillis;
    }

    public void addHeader(String key, String value){
        headers.put(key, value);
    }

    public void handleResponse(byte[] data) {
        // toResponseEntity returns null for null data or any parse failure, and parseResponse may
        // also return null. In either case the listener gets onError instead of a response.
        T entity = parseResponse(toResponseEntity(data));
        if (null == entity)
            this.onError(new JMLinkException("parse response failed ."));
        else
            dispatcher.postResponse(this, listener, entity);
    }

    protected abstract T parseResponse(ResponseEntity entity);

    private ResponseEntity toResponseEntity(byte[] data) {
        if (data == null)
            return null;
        ResponseEntity entity = null;
        try {

            String rawResponse = new String(data, "UTF-8");
            Logger.getInstance().log("Request", this.getClass().getSimpleName() + " parseByte . raw response = " + rawResponse, null);

            JSONObject bodyObject = new JSONObject(rawResponse);
            entity = JsonMapper.fromJson(bodyObject, ResponseEntity.class);
            // 有数据，并且需要解密。
            if (entity.code == 0 && encrypted && null != entity.content) {
                entity.content = CryptoUtils.decrypt(entity.content, sessionKey);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the URL and the encrypted body next to the entity, which is null when parsing
        // failed.
        Logger.getInstance().log("Request", "string request = " + this.getUrl() + " body = " + this.getBody()+ "\n response = " + entity , null);
        return entity;
    }

    public void onError(Exception exception) {
        dispatcher.postError(this, listener, exception);
    }

    @Override
    public int compareTo(Request another) {
        Priority myPriority = this.getPriority();
        Priority anotherPriority = another.getPriority();
        // Lower ordinals and lower sequences sort first. For example, NORMAL against HIGN gives 1
        // - 2 = -1. Equal priorities fall back to the sequence difference.
        return myPriority.equals(anotherPriority) ? this.getSequence() - another.getSequence() :
                myPriority.ordinal() - anotherPriority .ordinal();
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((headers == null) ? 0 : headers.hashCode());
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        result = prime * result + ((body == null) ? 0 : body.hashCode());
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        result = prime * result + (cacheable ? 1231 : 1237);
        result = prime * result + ((rawUrl == null) ? 0 : rawUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Request other = (Request) obj;
        if (headers == null) {
            if (other.headers != null)
                return false;
        } else if (!headers.equals(other.headers))
            return false;
        if (method != other.method)
            return false;
        if (body == null) {
            if (other.body != null)
                return false;
        } else if (!body.equals(other.body))
            return false;
        if (priority != other.priority)
            return false;
        if (cacheable != other.cacheable)
            return false;
        if (rawUrl == null) {
            if (other.rawUrl != null)
                return false;
        } else if (!rawUrl.equals(other.rawUrl))
            return false;
        return true;
    }

    /**
     * 取消请求，丢弃回调方法
     */
    public void cancel() {
        // Only clears the listener; the canceled field is left as it was.
        releaseListener();
    }

    protected void releaseListener() {
        listener = null;
    }

    /**
     * Outer reply envelope, mapped by JsonMapper. For encrypted requests, content is decrypted in
     * place only when code is 0.
     */
    public static class ResponseEntity {
        public int code;
        public String content;

        @Override
        public String toString() {
            return "ResponseEntity{" +
                    "code=" + code +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

    /**
     * 请求的某些属性：优先级，HTTP 方法
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGN,
        IMMEDIATE
    }

    public enum HttpMethod {
        GET("GET"),
        POST("POST");

        private String mHttpMethod = "";

        HttpMethod(String method) {
            this.mHttpMethod = method;
        }

        @Override
        public String toString() {
            return mHttpMethod;
        }
    }
}
