package cn.jiguang.jmlinksdk.models.response;

public class ReplyResponse {
    public int code;
    public String url;
}
