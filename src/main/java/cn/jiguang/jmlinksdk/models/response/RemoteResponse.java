/*
 * Server answer of code and url; isValid accepts code 0.
 */
package cn.jiguang.jmlinksdk.models.response;

public class RemoteResponse {
    public int code;
    public String url;
}
