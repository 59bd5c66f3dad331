/*
 * Collects app and device facts from a static Context, from Build and system properties, from the
 * file system and from network interfaces. Every call queries the system afresh, so repeated calls
 * can see new values. The context must be assigned before any method that uses it, or those calls
 * throw NullPointerException; the Build and property getters work without it. Network lookup
 * failures are logged through Logger and turned into null.
 */
package com.pelvotix.sbs.error.tracking.android.intern;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pelvotix.sbs.error.tracking.android.intern.utils.Logger;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads the app and device values of the payloads from the Context that SBSErrorTrackingCore's
 * start hands over.
 */
final class Device {

    /**
     * Assigned by SBSErrorTrackingCore.start with the Application, so it lives as long as the
     * process.
     */
    static Context context;

    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static methods.
     */
    private Device() {
        throw new IllegalAccessError();
    }

    /**
     * Looks up this app's own package with the given flags; the checked lookup failure is rethrown
     * unchecked, so callers need no try.
     */
    private static PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    static String getAppVersion() {
        return getPackageInfo(0).versionName;
    }

    static long getAppVersionCode() {
        return getPackageInfo(0).getLongVersionCode();
    }

    static String getPackageName() {
        return context.getPackageName();
    }

    static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String[] getPermissions() {
        // requestedPermissions is null when the app requests none, so callers can get null rather
        // than an empty array.
        return getPackageInfo(PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getOsBuildModel() {
        return Build.MODEL;
    }

    static String getOsName() {
        return "android";
    }

    static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    static String getLocale() {
        return Locale.getDefault().toString();
    }

    static String getSystemOSVersion() {
        return System.getProperty("os.version");
    }

    static String getJavaVmVersion() {
        return System.getProperty("java.vm.version");
    }

    static String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * True when the build carries test keys or an su binary sits in one of three usual paths; any
     * one of the four checks is enough.
     */
    static boolean checkIsRooted() {
        return (Build.TAGS != null && Build.TAGS.contains("test-keys"))
                || new File("/system/bin/su").exists()
                || new File("/system/xbin/su").exists()
                || new File("/sbin/su").exists();
    }

    static List<String> getFeatures() {
        List<String> names = new ArrayList<>();
        // Robolectric's package manager gives null when no feature is set.
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        // Entries with a null name are skipped; on devices one such entry stands for the OpenGL ES
        // version rather than a named feature.
        for (FeatureInfo feature : features == null ? new FeatureInfo[0] : features) {
            if (feature.name != null) {
                names.add(feature.name);
            }
        }
        return names;
    }

    static String[] getSharedLibraries() {
        return context.getPackageManager().getSystemSharedLibraryNames();
    }

    static DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    static float getScreenDensity() {
        return getDisplayMetrics().density;
    }

    static int getDensityDpi() {
        return getDisplayMetrics().densityDpi;
    }

    static String getResolution() {
        // Width first, in pixels of the current display metrics, for example "1080x1920".
        return getDisplayMetrics().widthPixels + "x" + getDisplayMetrics().heightPixels;
    }

    private static Display getDisplay() {
        return context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
    }

    static int getRotation() {
        // One of the Surface.ROTATION_ constants, 0 to 3, counted in quarter turns.
        return getDisplay().getRotation();
    }

    static float getRefreshRate() {
        return getDisplay().getRefreshRate();
    }

    static String getOrientation() {
        // Any orientation that is not landscape, including undefined, is reported as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        context.getSystemService(ActivityManager.class).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    static long totalFreeMemory() {
        return memoryInfo().availMem;
    }

    static long totalMemoryAvailable() {
        return memoryInfo().totalMem;
    }

    static long getTotalMemoryByEnvironment() {
        // Bytes of the storage volume that holds the data directory, not RAM; RAM comes from
        // totalMemoryAvailable.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    private static Intent getBatteryStatus() {
        // A null receiver registers nothing; the call only returns the last sticky battery Intent,
        // or null if none was sent.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Percent, or -1 while the system has sent no battery state.
     */
    static int getChargeLevel() {
        Intent battery = getBatteryStatus();
        // Integer division scales the level to percent: level 21 of scale 50 gives 21 * 100 / 50 =
        // 42, and a missing level with the default scale of 100 gives -1.
        return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    static boolean getCharging() {
        Intent battery = getBatteryStatus();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; discharging, not charging, unknown and a missing
        // broadcast all give false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    static boolean getGpsAllowed() {
        return context.getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    static String getNetworkStatus() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    /**
     * The hardware address of the named interface as AA:BB:..., or null when there is none.
     */
    static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // An unknown interface name and an interface without a hardware address both end in
            // null.
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                // Each byte becomes two upper-case hex digits, negative bytes included, so {0x0A,
                // (byte) 0xFF} gives "0A:FF"; the colon goes before every byte but the first.
                address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return address.toString();
        } catch (SocketException e) {
            Logger.e("Device#getMACAddress failed", e);
            return null;
        }
    }

    /**
     * The first address that is not a loopback one, or null.
     */
    static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the walk
            // stops at the first match, so that order decides which address wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // instanceof binds before ==, so with useIPv4 true only IPv4 addresses match,
                    // and with false only the others.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.e("Device#getIPAddress failed", e);
        }
        return null;
    }
}
