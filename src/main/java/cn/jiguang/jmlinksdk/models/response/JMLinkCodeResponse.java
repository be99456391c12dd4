/*
 * Server answer of code, allow and url, set by JsonMapper.
 */
package cn.jiguang.jmlinksdk.models.response;

public class JMLinkCodeResponse {
    public int code;
    public int allow;
    public String url;
}
