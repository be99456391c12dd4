package cn.jiguang.jmlinksdk.core.network;

import android.os.Handler;
import android.os.Looper;

import cn.jiguang.jmlinksdk.core.network.request.Request;

/**
 * 在主线程把结果或错误交给回调；没有回调或请求已取消时什么都不做。
 */
public class ResponseDispatcher {

    public <T> void postResponse(final Request<T> request, final ResponseCallback<T> listener, final T entity) {
        if (listener == null || request.isCanceled()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(entity);
            }
        });
    }

    public <T> void postError(final Request<T> request, final ResponseCallback<T> listener, final Exception e) {
        if (listener == null || request.isCanceled()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }
}
