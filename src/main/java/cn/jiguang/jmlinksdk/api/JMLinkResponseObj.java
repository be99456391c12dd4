/*
 * Plain holder of a link's Uri, its parameters and a Source saying whether it came from a scheme
 * open, a replay or neither.
 */
package cn.jiguang.jmlinksdk.api;

import android.net.Uri;

import java.util.Map;

public class JMLinkResponseObj {
    public Uri uri;
    public Map<String, String> paramMap;
    public Source source;

    public enum Source {
        SCHEME,
        REPLAY,
        UNKNOWN
    }
}
