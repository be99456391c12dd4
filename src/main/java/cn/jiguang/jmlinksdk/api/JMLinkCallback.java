/*
 * Callback that is handed a link's parameter map together with the link's Uri.
 */
package cn.jiguang.jmlinksdk.api;

import android.net.Uri;

import java.util.Map;

public interface JMLinkCallback {
    void execute(Map<String, String> paramMap, Uri uri);
}
