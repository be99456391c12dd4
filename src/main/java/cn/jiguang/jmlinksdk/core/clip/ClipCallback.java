/*
 * Receives the clipboard result on the main thread; null means nothing new or usable was found.
 */
package cn.jiguang.jmlinksdk.core.clip;

public interface ClipCallback {
    void onClip(ClipData clipData);
}
