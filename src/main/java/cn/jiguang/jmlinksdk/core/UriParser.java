/*
 * Sorts a link's query parameters into the groups the SDK uses. preDeal runs first: it moves
 * mw_cp_ and mw_dynp_ parameters into their own maps and rebuilds the Uri from the remaining
 * pairs. parse then reads that Uri, sets flag from mw_mk and removes every mw_ name. parseDpl lays
 * those parameters over the query of a second Uri.
 */
package cn.jiguang.jmlinksdk.core;

import android.net.Uri;

import cn.jiguang.jmlinksdk.models.JMLinkResult;
import cn.jiguang.jmlinksdk.models.PreDealResult;
import cn.jiguang.jmlinksdk.utils.EmptyChecker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 链接参数的规则：mw_ 开头的是 SDK 的参数，其余交给回调；mw_cp_ 与 mw_dynp_ 参数去掉前缀另放。
 */
public class UriParser {

    private static final String CP_PREFIX = "mw_cp_";
    private static final String DYNP_PREFIX = "mw_dynp_";

    /**
     * Splits on & and then on the first =, decoding both sides; a pair with no = maps to "", and a
     * repeated name keeps its last value. Example: "a=1&b&a=x%20y" gives a="x y" and b="".
     */
    public static Map<String, String> parseQuery(String encodedQuery) {
        Map<String, String> params = new HashMap<>();
        if (EmptyChecker.isEmpty(encodedQuery)) {
            return params;
        }
        for (String pair : encodedQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            if (index < 0) {
                params.put(Uri.decode(pair), "");
            } else {
                params.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
            }
        }
        return params;
    }

    public static void preDeal(Uri uri, PreDealResult out) {
        out.cpParams = new HashMap<>();
        out.dynpParams = new HashMap<>();
        StringBuilder keptQuery = new StringBuilder();
        String encodedQuery = uri.getEncodedQuery();
        if (encodedQuery != null) {
            for (String pair : encodedQuery.split("&")) {
                // Each pair is parsed on its own, so a kept pair can be appended in its original
                // encoded form.
                for (Map.Entry<String, String> param : parseQuery(pair).entrySet()) {
                    String name = param.getKey();
                    if (name.startsWith(CP_PREFIX)) {
                        out.cpParams.put(name.substring(CP_PREFIX.length()), param.getValue());
                    } else if (name.startsWith(DYNP_PREFIX)) {
                        out.dynpParams.put(name.substring(DYNP_PREFIX.length()), param.getValue());
                    } else {
                        keptQuery.append(keptQuery.length() > 0 ? "&" : "").append(pair);
                    }
                }
            }
        }
        out.realUri = encodedQuery == null ? uri
                : uri.buildUpon().encodedQuery(keptQuery.length() > 0 ? keptQuery.toString() : null).build();
    }

    public static JMLinkResult parse(Uri realUri) {
        Map<String, String> params = parseQuery(realUri.getEncodedQuery());
        // flag has to be read before the loop, because the loop removes mw_mk itself along with
        // every other mw_ name.
        boolean flag = EmptyChecker.isNotEmpty(params.get("mw_mk"));
        Iterator<String> names = params.keySet().iterator();
        while (names.hasNext()) {
            if (names.next().startsWith("mw_")) {
                names.remove();
            }
        }
        return new JMLinkResult(flag, params);
    }

    /**
     * The DPL uri's params, with the link's own laid over them.
     */
    public static JMLinkResult parseDpl(Uri realUri, Uri dplUri, String mlinkKey, String dplKey) {
        Map<String, String> params = parseQuery(dplUri.getEncodedQuery());
        // putAll lets the link's own values override the DPL Uri's values for the same name.
        params.putAll(parse(realUri).params);
        return new JMLinkResult(true, params);
    }
}
