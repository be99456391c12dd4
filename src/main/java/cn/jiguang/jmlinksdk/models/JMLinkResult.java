/*
 * Mutable result holder whose maps are raw; the constructor leaves dynpParams null, so readers
 * must allow for null.
 */
package cn.jiguang.jmlinksdk.models;

import java.util.Map;

/**
 * flag: 链接带有非空的 mw_mk；params: 交给回调的参数；dynpParams: mw_dynp_ 参数。
 */
public class JMLinkResult {
    public boolean flag;
    public Map params;
    public Map dynpParams;

    public JMLinkResult(boolean flag, Map params) {
        this.flag = flag;
        this.params = params;
    }
}
