/*
 * Holds the server's list of k-to-dp pairs; JsonMapper fills these public fields by name.
 */
package cn.jiguang.jmlinksdk.models.response;

import java.util.List;

/**
 * 每个 mw_mk（k）对应的 DPL 链接（dp）。
 */
public class DplsConfigResponse {
    public int code;
    public List<DPLsData> dpls;

    public List<DPLsData> getDPLs() {
        return dpls;
    }

    public static class DPLsData {
        public String k;
        public String dp;
    }
}
