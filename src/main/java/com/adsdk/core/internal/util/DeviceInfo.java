/*
 * Collects a snapshot of device, SIM, network, hardware and display properties and exposes it
 * through getters on one shared instance. getInstance stores the application context in a static
 * field before the private constructor reads it, so construction only works when reached through
 * getInstance. The constructor loads a persisted device identifier from shared preferences and,
 * when none is stored, builds one by hashing build fields plus IMEI, Android ID and serial number,
 * then saves it so later launches reuse it. Every other value is read once in the constructor;
 * later getInstance calls only refresh the static context.
 */
package com.adsdk.core.internal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class DeviceInfo {
    /**
     * Static application context, replaced on every getInstance call and read by the constructor
     * and readMacAddress.
     */
    private static Context context;
    /**
     * Created lazily by the first getInstance call and then returned unchanged.
     */
    private static DeviceInfo instance;
    private String deviceId;
    private String model;
    private String osName;
    private String sdkVersion;
    private String language;
    private String simCountry;
    private String imei;
    private String macAddress;
    private boolean simReady;
    private int screenWidth;
    private int screenHeight;
    private float density;
    private String androidId;
    private String cpuInfo;
    /**
     * Total memory in megabytes as a decimal string, parsed from the first line of /proc/meminfo.
     */
    private String memInfo;
    /**
     * Available memory in megabytes as a decimal string, captured once at construction, so it does
     * not track later changes.
     */
    private String availMemory;

    private DeviceInfo() {
        // Strings start empty; androidId stays empty here and is filled on demand by getAndroidId.
        this.deviceId = "";
        this.model = "";
        this.osName = "";
        this.sdkVersion = "";
        this.language = "";
        this.simCountry = "";
        this.imei = "";
        this.macAddress = "";
        this.androidId = "";
        this.cpuInfo = "";
        this.memInfo = "";
        this.availMemory = "";
        // Persisting the identifier keeps it stable across process restarts even if the readable
        // device properties later change.
        SharedPreferences deviceIdPref = DeviceInfo.context.getSharedPreferences("qk_ad_sdk", Context.MODE_PRIVATE);
        this.deviceId = deviceIdPref.getString("qk_ad_sdk_device_id", "");
        // A new identifier is built only when nothing is stored; commit writes synchronously, so
        // the value is on disk before construction finishes.
        if(TextUtils.isEmpty(this.deviceId)) {
            this.deviceId = this.buildDeviceId(DeviceInfo.context);
            SharedPreferences.Editor editor = deviceIdPref.edit();
            editor.putString("qk_ad_sdk_device_id", this.deviceId);
            editor.commit();
        }

        this.imei = readImei(context);
        this.model = Build.MODEL;
        this.osName = "Android";
        this.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.language = Locale.getDefault().getLanguage();
        TelephonyManager tm = (TelephonyManager)DeviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.simCountry = tm.getSimCountryIso();
        this.macAddress = readMacAddress();
        this.cpuInfo = readCpuInfo();
        this.memInfo = readMemTotal();
        this.availMemory = readAvailMemory(context);
        // True only for SIM_STATE_READY; getSimReady turns it into "1" or "0".
        this.simReady = tm.getSimState()==TelephonyManager.SIM_STATE_READY;
        Display display = ((WindowManager)DeviceInfo.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Width and height are in pixels of the default display; density is the scale factor, e.g.
        // 2.0 means two pixels per dp.
        display.getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.density = displayMetrics.density;
    }

    /**
     * Passing the application context avoids keeping a reference to an Activity in the static
     * field.
     */
    public static DeviceInfo getInstance(Context context) {
        DeviceInfo.context = context.getApplicationContext();
        if(DeviceInfo.instance == null) {
            DeviceInfo.instance = new DeviceInfo();
        }

        return DeviceInfo.instance;
    }

    /**
     * Concatenates build fields with IMEI, Android ID and serial number, each replaced by the
     * literal "null" when empty, hashes the text with MD5 and returns 32 uppercase hex characters;
     * returns null when MD5 is unavailable.
     */
    private String buildDeviceId(Context context) {
        MessageDigest msgDigest = null;

        try {
            msgDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        //设备硬件信息
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BOARD).append(Build.BRAND)
                .append(Build.CPU_ABI).append(Build.DEVICE)
                .append(Build.DISPLAY).append(Build.ID).append(Build.MANUFACTURER);

        //imei
        String imei = readImei(context);
        //再获取序列号
        String serialNumber = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties is reached by reflection with "unknown" as default; any failure
            // leaves serialNumber null, which is appended as "null".
            serialNumber = (String) get.invoke(c, "ro.serialno", "unknown");
        } catch (Exception ignored) {
        }
        //Android id
        String androidId = getAndroidId(context);

        sb.append(TextUtils.isEmpty(imei)?"null":imei);
        sb.append(TextUtils.isEmpty(androidId)?"null":androidId);
        sb.append(TextUtils.isEmpty(serialNumber)?"null":serialNumber);

        String totalString = sb.toString();

        msgDigest.update(totalString.getBytes(), 0, totalString.length());
        byte[] digest = msgDigest.digest();
        StringBuilder sbt = new StringBuilder();

        for(int i = 0; i < digest.length; ++i) {
            int b = digest[i] & 255;
            // Bytes 0 to 15 give one hex digit, so a zero is prepended; e.g. 10 becomes "0a",
            // keeping every byte at two characters.
            if(b <= 15) {
                sbt.append("0");
            }

            sbt.append(Integer.toHexString(b));
        }

        return sbt.toString().toUpperCase(Locale.ENGLISH);
    }

    private static String readAvailMemory(Context context){
        long freeSize = 0L ;
        try{
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            freeSize = mi.availMem;
            // Integer division converts bytes to megabytes, e.g. 3221225472 becomes 3072; on
            // failure "0" is returned.
            freeSize = freeSize / 1024 / 1024 ; // 直接获取大小，单位为 M
        }catch (Exception e){
            e.printStackTrace();
        }
        return String.valueOf(freeSize);
    }

    /**
     * Returns "" when the lookup throws, e.g. without phone-state permission; otherwise whatever
     * getDeviceId returns.
     */
    private static String readImei(Context context) {
        String imei = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception ignored) {}

        return imei;
    }

    /**
     * Relies on the static context, so it is only usable after getInstance has set it; returns ""
     * when no address is reported or the lookup throws.
     */
    private static String readMacAddress() {
        String mac = "";

        try {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                mac = TextUtils.isEmpty(info.getMacAddress())?"":info.getMacAddress();
            }
        } catch (Exception ignored) {}

        return mac;
    }

    /**
     * Takes only the first line, splits on whitespace, drops the first two tokens and rejoins the
     * rest with single spaces; e.g. "Processor : AArch64 Processor rev 4" gives "AArch64 Processor
     * rev 4". An IOException returns what was built so far.
     */
    private static String readCpuInfo(){
        String cpuInfoPath = "/proc/cpuinfo";
        String firstLine="";
        String[] cpuInfo;
        String result = "";
        try
        {
            FileReader fr = new FileReader(cpuInfoPath);
            BufferedReader reader = new BufferedReader(fr, 8192);
            firstLine = reader.readLine();
            cpuInfo = firstLine.split("\\s+");
            for (int i = 2; i < cpuInfo.length; i++) {
                result = result + cpuInfo[i];
                if(i < cpuInfo.length - 1) {
                    result = result + " ";
                }
            }
            reader.close();
        }
        catch (IOException e){}
        return result;
    }

    /**
     * Expects a first line such as "MemTotal: 3844572 kB"; the number between ':' and 'k' is
     * kilobytes, divided by 1024 to give "3754".
     */
    private static String readMemTotal(){
        String memTotal = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/meminfo"), 8);
            String text = br.readLine();
            if (text != null) {
                memTotal = text;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int begin = memTotal.indexOf(':');
        // "MemTotal" contains no 'k', so the first 'k' is the start of the "kB" unit.
        int end = memTotal.indexOf('k');
        memTotal = memTotal.substring(begin + 1, end).trim();

        int memory = Integer.parseInt(memTotal);
        memory = memory / 1024; // 换算单位为m
        return String.valueOf(memory);
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getModel() {
        return this.model;
    }

    /**
     * Queries Settings.Secure only while the cached field is empty, then returns the cached value;
     * returns "" if the lookup throws.
     */
    public final String getAndroidId(Context context) {
        String ani = "";

        try {
            if(TextUtils.isEmpty(this.androidId)) {
                this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            ani = this.androidId;
        } catch (Exception ignored) {}

        return ani;
    }

    public final String getOsName() {
        return this.osName;
    }

    public final String getSdkVersion() {
        return this.sdkVersion;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getSimCountry() {
        return this.simCountry;
    }

    public final String getImei() {
        return this.imei;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    /**
     * Returned as a "1"/"0" string rather than a boolean.
     */
    public final String getSimReady() {
        return this.simReady?"1":"0";
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    public final float getDensity() {
        return this.density;
    }
}
