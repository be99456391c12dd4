package linkserver;

/*
 * Stand-in for the link service's back end (the server that the SDK's requests go to), which
 * can't be had here. It is no copy of the real one: it does what the SDK's requests ask, from
 * what the link service's console would hold: the app key it serves, the config, links (a link
 * without its query -> the real url), codes (code -> url) and clicks (a GET /click?link=..., as a
 * landing page opened in a browser makes, recorded by the caller's address). It runs in-process
 * on a free loopback port; tests and the example start it and read what it recorded.
 */

import cn.jiguang.jmlinksdk.ApiPaths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkServer {

    /** The private half of the key pair whose public half CryptoUtils holds. */
    private static final String PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQD36tLg+bYVohq/s0tsEa7cNvfKLtBo//Yqyen6P/LIAOR6zuzo"
            + "gTZ7qZyD1knNLl0LLyUFR+1wS02PYsuXal25rQN8ed1gNZ/JcfnoxxN7s+t7Jn1g6qLQrMWK12PDIQoMUUZ3F6jbgD519JOU2x9G"
            + "vNLbWy7dt5lfDqfDRHsJcgGdnrGaNCGs3oCDG0PmlzyakQk2bm9Pw1rfyx35qaCPdHtOcZ2Wr3wDtvXFmtPVHEKShOP8d9Fyyuow"
            + "aQXrsuA16Xn/GpPofz+CHzkmZaMu98O55OqWFyxwJ310utrgzC3C0255Ds+dqZhhekKIBnazJ5T6WC/TP4ZSQrsWwx6JAgMBAAEC"
            + "ggEABN2evGwiOvv2vu7vqsQRFMDebaEsFXd6lx3l4fO52duMoG1pwGlyzowGZp8AzU5c5KCM/zTJb/QGZmtHuCXOB5wh7qI8qkv7"
            + "IhrCzyMDGqEuHLllag7I2cQeT2qJSnXeSt4YfjNgbMhwUWPWtqvzSfHgSI5aVd8p2zAAMmioaofApTVYJ2dRH2hAp/CUWN5rYk5T"
            + "kdtn0+rpoXBeDPnLXefQNC3yfIQ0hOnjS93uYabhWazptbb5eKGiPlepl8Y9HGEj+79nfT4XhLZuOqLXbAGden5hztZl1g9E2R7i"
            + "rhLDGk69gKe6vqr8L07t/PaEX2DOAKuE634LG37R6lCH5QKBgQD+GmtQc42fxFL+7Bpn7gI0YmvCGxOJxmYidc9zuMARgg/QE0fS"
            + "+e59Cb1xkePAyXSxC7K0X2ymF2714mPyLeBeM1JMmxdFsF9VooKTRFB/qnrWG5eipqDTX1JEONl2biDrATzLDx1rZMYRLXt0ofRy"
            + "8ozY2uq16t/S/WTVhV2SvQKBgQD5xJVg5xEU8hLIdJMJwf7QpUVL2NW1wVe8zBq3K/7WHYdHK87aMYoB43QGtrrbM5ttZFY22kID"
            + "re9cDY2sTyV5xtUAuyjsqoy65FlWm10gKhJzfi/DyWgurmR+EeOFmCXG/x6QB4buav+FWnwIlWnE4VvqWiL41evYpD5kuF39vQKB"
            + "gB3Z1q+N055oPuPJstRwxnuG8GfOLH5r+0WjF2rd0lp8MAVernpfeB/iTAoSfHICeJ3v5N+Bsk7Uw+lI3jruHsSSPOHY+mPqc1ip"
            + "DbPlO5uz2Fhcx3SJJK2QLibrkshx6ZYSACVOskMShJ4x/KXX/NKgIeG73gTfAcpUkErxLuv1AoGAYODLQAbgLUun1XDCB6rjd3Jj"
            + "aoP0gMc5jNVuF1ZNRie17PklBqTobssWmfQOji96PfgJKMWHjX3Ntdrb9NXOJ2nj/KCbwxBz/ZnMvTcN7AflmD59sGdSraie+fde"
            + "VNcq8ADMjfkdcSS3b7YlHf82Q1NWH5ROtE3laOZr/Q02B9ECgYBZ24vhy9Y4xrF3xq3tskQzSJw89ar+BYJOoLsMgtQ2n915Ltpu"
            + "6Gbb9TIOWMRFHjAwA/4LVjABxM9+3f2xpZGdtQ9wHQVhXBAReARgmcHuIlfJwhy73jHBISFKLnO42P3kh2jRaoA5B5JFcU7pn1A5"
            + "KGAzCeIUvy7ar6YCyn7wXg==";

    public final String appKey;
    /** The config the console holds; its "url" is set to this server's own base url. */
    public final JSONObject config = new JSONObject();
    public final Map<String, String> links = new ConcurrentHashMap<>();
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The path of each request read, then what the wake and report requests carried. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> wakes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<String>> clicks = new HashMap<>();
    private final HttpServer http;

    public LinkServer(String appKey) throws IOException {
        this.appKey = appKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/click")) {
                String link = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^link=", ""), "UTF-8");
                synchronized (clicks) {
                    clicks.computeIfAbsent(caller, k -> new ArrayDeque<>()).push(link);
                }
                reply(exchange, "ok");
                return;
            }
            String[] auth = new String(Base64.getUrlDecoder().decode(
                    exchange.getRequestHeaders().getFirst("Authorization").substring("Basic ".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            if (!appKey.equals(auth[0])) {
                reply(exchange, "{\"code\":1}");
                return;
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            String sessionKey = new String(rsa.doFinal(Base64.getDecoder().decode(auth[1])), StandardCharsets.UTF_8);
            String plain = new String(aes(Cipher.DECRYPT_MODE, sessionKey)
                    .doFinal(Base64.getDecoder().decode(readAll(exchange.getRequestBody()))), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(plain.substring(plain.indexOf('{')));
            requests.add(path);
            String answer = answer(path, body, caller).toString();
            String content = Base64.getEncoder().encodeToString(
                    aes(Cipher.ENCRYPT_MODE, sessionKey).doFinal(answer.getBytes(StandardCharsets.UTF_8)));
            reply(exchange, new JSONObject().put("code", 0).put("content", content).toString());
        } catch (Exception e) {
            reply(exchange, "{\"code\":2}");
        }
    }

    private JSONObject answer(String path, JSONObject body, String caller) throws Exception {
        JSONObject answer = new JSONObject();
        switch (path) {
            case ApiPaths.SDK_CONFIG_PATH:
                return new JSONObject(config.toString()).put("url", baseUrl());
            case ApiPaths.REMOTE_PATH:
                return answer.putOpt("url", links.get(body.getString("lp").split("[?#]")[0]));
            case ApiPaths.REPLAY_PATH:
                synchronized (clicks) {
                    Deque<String> made = clicks.get(caller);
                    return answer.putOpt("url", made == null ? null : made.poll());
                }
            case ApiPaths.JMLINK_CODE_PATH:
                String url = codes.get(body.optString("mc"));
                return answer.put("allow", url == null ? 0 : 1).putOpt("url", url);
            case ApiPaths.WAKE_PATH:
                wakes.add(body);
                return answer;
            case ApiPaths.REPORT_PATH:
                JSONArray reported = body.getJSONArray("events");
                for (int i = 0; i < reported.length(); i++) {
                    events.add(reported.getJSONObject(i));
                }
                return answer;
            default:
                throw new IllegalArgumentException("no such path: " + path);
        }
    }

    private static Cipher aes(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
