/*
 * Sends SDK requests one at a time on one daemon worker thread, which starts when the class is
 * loaded. add stamps each request with a rising sequence number and queues it; the queue orders
 * requests by how Request compares them. The worker takes the head, performs it over
 * HttpURLConnection, and hands the body or the error back to the request. Since there is only one
 * worker, a slow server holds up every later request until its connect and read timeouts expire.
 */
package cn.jiguang.jmlinksdk.core.network;

import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求队列：按优先级排序，由一个工作线程用 HttpURLConnection 依次发送。
 */
public class RequestQueue {

    private static final RequestQueue INSTANCE = new RequestQueue();

    private final PriorityBlockingQueue<Request> queue = new PriorityBlockingQueue<>();
    /**
     * Starts at 0, so the first added request gets 1; incrementAndGet keeps the numbers unique
     * across threads.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    private RequestQueue() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        perform(queue.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "jmlink-request");
        // Daemon, so the worker never keeps the process alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    public void add(Request request) {
        // The sequence is set before queuing so it is already in place when the queue compares
        // this request with others.
        request.setSequence(sequence.incrementAndGet());
        queue.add(request);
    }

    /**
     * HTTP 200 hands the body to handleResponse; any other status or an IOException is an error.
     */
    private void perform(Request request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod().toString());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            for (Object header : request.getHeaders().entrySet()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) header;
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            byte[] body = request.getBodyBytes();
            // Only a request with a body switches to output mode and sends a Content-Type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // A 201 or a 204 is reported through onError just as a 500 is.
            if (status != HttpURLConnection.HTTP_OK) {
                request.onError(new IOException("HTTP " + status + " for " + request.getUrl()));
                return;
            }
            request.handleResponse(readAll(connection.getInputStream()));
        } catch (IOException e) {
            Logger.getInstance().debug("RequestQueue", "request failed: " + request.getUrl(), e);
            request.onError(e);
        } finally {
            // Runs on every path, including the early return for a non-200 status, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks; the stream is closed only when reading finishes
     * without an exception.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }
}
