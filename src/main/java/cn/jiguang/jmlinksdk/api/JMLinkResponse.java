/*
 * Listener that is handed a JMLinkResponseObj describing a routed link.
 */
package cn.jiguang.jmlinksdk.api;

public interface JMLinkResponse {
    void response(JMLinkResponseObj obj);
}
