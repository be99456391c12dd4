/*
 * Plain bag of device fields, nested in a JMLinkEvent and serialized with it through JsonMapper.
 */
package cn.jiguang.jmlinksdk.models.report;

import java.util.List;

public class DeviceInfo {
    public float dpr;
    public long t;
    public List<String> localIP;
    public String brand;
    public String model;
    public String buildId;
    public long memory;
    public int sWidth;
    public int sHeight;
    public String osv;
}
