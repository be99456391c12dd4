/*
 * Holds the default server address and the endpoint paths that request classes append to a base
 * URL, as ReportRequest appends REPORT_PATH to the URL it is given.
 */
package cn.jiguang.jmlinksdk;

/**
 * 服务器地址与接口路径。BASE_URL 只是占位：实际地址来自保存的配置的 url（ConfigHelper.getServerUrl）。
 */
public class ApiPaths {
    public static final String BASE_URL = "https://jmlink-server.invalid";
    public static final String SDK_CONFIG_PATH = "/v1/sdk/config";
    public static final String REMOTE_PATH = "/v1/remote";
    public static final String REPLAY_PATH = "/v1/replay";
    public static final String JMLINK_CODE_PATH = "/v1/code";
    public static final String WAKE_PATH = "/v1/wake";
    public static final String REPORT_PATH = "/v1/report";
}
