/*
 * Outcome callback for replay, with one success and one failure method.
 */
package cn.jiguang.jmlinksdk.api;

public interface ReplayCallback {
    void onSuccess();

    void onFailed();
}
