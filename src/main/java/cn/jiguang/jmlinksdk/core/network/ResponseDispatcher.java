/*
 * Both public methods wrap the listener call in a Runnable and pass it to post, which decides
 * once, at posting time, whether to deliver it.
 */
package cn.jiguang.jmlinksdk.core.network;

import android.os.Handler;
import android.os.Looper;

import cn.jiguang.jmlinksdk.core.network.request.Request;

/**
 * 在主线程把结果或错误交给回调；没有回调或请求已取消时什么都不做。
 */
public class ResponseDispatcher {

    public <T> void postResponse(Request<T> request, final ResponseCallback<T> listener, final T entity) {
        post(request, listener, new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(entity);
            }
        });
    }

    public <T> void postError(Request<T> request, final ResponseCallback<T> listener, final Exception e) {
        post(request, listener, new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }

    private void post(Request<?> request, ResponseCallback<?> listener, Runnable delivery) {
        // Cancellation is not checked again when the Runnable runs, so a request canceled after
        // posting still reaches its listener.
        if (listener != null && !request.isCanceled()) {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }
}
