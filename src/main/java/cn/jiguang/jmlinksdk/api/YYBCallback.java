/*
 * Outcome callback for checkYYB, with one success and one failure method.
 */
package cn.jiguang.jmlinksdk.api;

public interface YYBCallback {
    void onSuccess();

    void onFailed();
}
