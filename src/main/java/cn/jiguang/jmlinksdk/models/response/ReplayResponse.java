/*
 * Server answer holding code and url, filled by field name.
 */
package cn.jiguang.jmlinksdk.models.response;

public class ReplayResponse {
    public int code;
    public String url;
}
