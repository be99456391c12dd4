package cn.jiguang.jmlinksdk.models.response;

import java.util.List;

/**
 * clip 与 replay 为 1 时开启；url 是服务器的根地址。
 */
public class SdkConfigResponse {
    public int code;
    public int schemeTag;
    public int linkTag;
    public List<String> domains;
    public int clip;
    public int replay;
    public String url;
}
