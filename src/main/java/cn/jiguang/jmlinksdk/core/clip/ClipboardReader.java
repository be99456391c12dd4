/*
 * read posts to the main looper, and there readOnce takes the first clip item as trimmed text,
 * classifies it and passes the result, or null, to the callback. parse treats text as a link when
 * it is a hierarchical Uri with a scheme and a non-empty mw_mk; otherwise it looks for a code.
 * lastContent is static state shared under the class lock.
 */
package cn.jiguang.jmlinksdk.core.clip;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.jiguang.jmlinksdk.utils.EmptyChecker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 在主线程读剪贴板并在主线程回调。同一内容只交出一次，直到 reset()（app 切到后台时调用）。
 */
public class ClipboardReader {

    /**
     * Matches the first run of ASCII letters and digits enclosed by two # marks; "share #Ab12#
     * now" yields the code "Ab12".
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("#([A-Za-z0-9]+)#");
    private static String lastContent;

    public static void read(final Context context, final ClipCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onClip(readOnce(context));
            }
        });
    }

    public static synchronized void reset() {
        lastContent = null;
    }

    private static synchronized ClipData readOnce(Context context) {
        ClipData clipData = parse(readText(context));
        // The check uses the extracted content, so the same code inside different surrounding text
        // still counts as already delivered.
        if (clipData == null || clipData.getContent().equals(lastContent)) {
            return null;
        }
        lastContent = clipData.getContent();
        return clipData;
    }

    private static String readText(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also gives text for items that are not plain text, such as a URI item.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString().trim();
    }

    private static ClipData parse(String text) {
        if (EmptyChecker.isEmpty(text)) {
            return null;
        }
        Uri uri = Uri.parse(text);
        // isHierarchical is tested first because getQueryParameter throws on an opaque Uri such as
        // mailto:x.
        if (uri.getScheme() != null && uri.isHierarchical()
                && EmptyChecker.isNotEmpty(uri.getQueryParameter("mw_mk"))) {
            return new ClipData(text, false);
        }
        Matcher matcher = CODE_PATTERN.matcher(text);
        return matcher.find() ? new ClipData(matcher.group(1), true) : null;
    }
}
