/*
 * Starts an Activity for a routed link, copying every entry of params into the Intent as a String
 * extra; buildIntent is the same call with no params.
 */
package cn.jiguang.jmlinksdk.api;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * 启动路由到的 Activity。context 是 Application，所以要加 FLAG_ACTIVITY_NEW_TASK。
 */
public class JMLinkIntentBuilder {

    public static void buildIntent(Context context, Class<?> activityClass) {
        buildNewIntent(null, context, activityClass);
    }

    public static void buildNewIntent(Map<?, ?> params, Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                // String.valueOf turns a null key or value into the text "null", so each extra is
                // a non-null String.
                intent.putExtra(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        context.startActivity(intent);
    }
}
