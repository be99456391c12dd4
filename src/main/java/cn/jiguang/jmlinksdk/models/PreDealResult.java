package cn.jiguang.jmlinksdk.models;

import android.net.Uri;

import java.util.Map;

/**
 * realUri: 去掉 mw_cp_ 与 mw_dynp_ 参数后的链接；cpParams、dynpParams 以去掉前缀的名字为键。
 */
public class PreDealResult {
    public Uri realUri;
    public Map<String, String> cpParams;
    public Map<String, String> dynpParams;
}
