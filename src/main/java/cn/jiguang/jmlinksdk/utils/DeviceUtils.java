/*
 * Gathers device details for reporting: build constants, app version, Android ID, screen size and
 * density, total memory, an MD5 fingerprint and local IPv4 addresses. Screen values come from the
 * DisplayMetrics saved by init, so until init has run they fall back to the given defaults, to 0*0
 * for the resolution or to 1f for density. The other getters read the system or build constants on
 * each call, and failing lookups give null or an empty list rather than an exception.
 */
package cn.jiguang.jmlinksdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import cn.jiguang.jmlinksdk.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 请求与事件里上报的设备信息。屏幕信息在 init 时读取。
 */
public class DeviceUtils {

    /**
     * Null until init runs; every screen getter checks it, directly or through getScreenWidth and
     * getScreenHeight.
     */
    private static DisplayMetrics displayMetrics;

    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as a package that can't be found, gives null instead of throwing.
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // Reads ANDROID_ID from secure settings; the lint warning about hardware ids is silenced
        // on purpose above.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Screen width in pixels, or defaultValue before init.
     */
    public static int getScreenWidth(Context context, int defaultValue) {
        return displayMetrics != null ? displayMetrics.widthPixels : defaultValue;
    }

    public static int getScreenHeight(Context context, int defaultValue) {
        return displayMetrics != null ? displayMetrics.heightPixels : defaultValue;
    }

    public static String getScreenResolution(Context context) {
        // Before init this gives "0*0"; with metrics of 1080 by 2340 pixels it gives "1080*2340".
        return getScreenWidth(context, 0) + "*" + getScreenHeight(context, 0);
    }

    public static float getDevicePixelRatio(Context context) {
        // 1f is the density used before init.
        return displayMetrics != null ? displayMetrics.density : 1f;
    }

    /**
     * Total memory in bytes.
     */
    public static long getMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * MD5 of brand, model, OS version and screen resolution, in hex.
     */
    public static String getFingerprint(Context context) {
        // The resolution is part of the source, so on the same device a fingerprint taken before
        // init ("0*0") differs from one taken after it.
        String source = getBrand() + "|" + getModel() + "|" + getOsVersion() + "|" + getScreenResolution(context);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each byte as two lowercase hex digits, so the 16-byte MD5 becomes 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device's IPv4 addresses, loopback left out.
     */
    public static List<String> getLocalIpAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            // Any failure, a null interface list included, ends the scan, is logged and returns
            // the addresses gathered up to that point.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().debug("DeviceUtils", "read local ip failed", e);
        }
        return addresses;
    }
}
