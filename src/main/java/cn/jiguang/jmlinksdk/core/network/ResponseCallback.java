/*
 * Result callback with a success and an error method; ResponseDispatcher calls one of them on the
 * main thread.
 */
package cn.jiguang.jmlinksdk.core.network;

public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onError(Exception e);
}
