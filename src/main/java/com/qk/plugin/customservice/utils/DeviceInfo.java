/*
 * Collects device facts into one shared instance: a persisted device id, model, OS level,
 * language, SIM country, Wi-Fi MAC, CPU line, memory figures, SIM readiness and screen metrics.
 * getInstance stores the given Context in a static field before the private constructor reads it,
 * so that call must come first. The device id is read from SharedPreferences when present.
 * Otherwise it is an MD5 hex of build fields, IMEI, Android id and serial number, saved for later
 * runs. The other values are read once in the constructor; only the setters change them
 * afterwards.
 */
package com.qk.plugin.customservice.utils;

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
import android.util.Log;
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

public class DeviceInfo {
	
    public static final String TAG = "qk.ad.sdk.di";
    private static DeviceInfo deviceInfo = null;
    /**
     * Replaced on every getInstance call; the constructor and getWifiAddress read it.
     */
    private static Context ctx = null;

    private String DeviceID; // 设备编号
    private String DeviceName; // 设备名称
    private String OSName; // 系统名称
    private String OSVersion; // 版本
    private String OSLanguage; // 系统语言
    private String CountryCode; // 国家code
    private String WifiMac; // wifi_mac地址
    private float DPI;
    private String mCpuType = "";
    private String mAndroidId = "";
    private String mTotalMem;
    private String mAvailMem;
    private boolean IsMobile;
    private int ScreenWidth; // 屏幕宽度
    private int ScreenHeight; // 屏幕高度

    private DeviceInfo() {
        SharedPreferences settings =
                ctx.getSharedPreferences(Constant.SHARED_PREFERENCES_FILE_NAME,
                        Context.MODE_PRIVATE);
        DeviceID = settings.getString(Constant.SHARED_PREFERENCES_KEY_DEVICE_ID, "");
        // Only an empty stored id triggers generation, so once saved the id stays the same across
        // runs.
        if (TextUtils.isEmpty(DeviceID)) {
            // 生成设备唯一ID
            DeviceID = getDeviceUniqueId(ctx);
            setDeviceID(DeviceID);
            // 缓存到本地
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(Constant.SHARED_PREFERENCES_KEY_DEVICE_ID, DeviceID);
            // commit writes synchronously, so the new id is stored before the constructor goes on.
            editor.commit();
        }
        DeviceName = Build.MODEL;
        OSName = "Android";
        OSVersion = String.valueOf(Build.VERSION.SDK_INT);
        OSLanguage = Locale.getDefault().getLanguage();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        CountryCode = tm.getSimCountryIso();
        WifiMac = getWifiAddress();

        mCpuType = readCpuType();
        mTotalMem = getTotalMemory(ctx);
        mAvailMem = getAvailMemory(ctx);
        // True only when the SIM reports READY; a missing or locked SIM gives false.
        IsMobile = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        ScreenWidth = dm.widthPixels;
        ScreenHeight = dm.heightPixels;
        // density is the scale factor against the 160 dpi baseline, not a dpi value.
        DPI = dm.density;
    }

    /**
     * Each call swaps the stored Context, but only the first call builds the instance, so a later
     * context does not change its values.
     */
    public static DeviceInfo getInstance(Context context) {
        ctx = context;
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    private String getDeviceUniqueId(Context context) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without MD5 the method returns null, and no id is computed.
            return null;
        }
        String m_szDevIDShort =
                Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.DISPLAY + Build.ID
                        + Build.MANUFACTURER;
        String serial = null;
        String deviceId = getDeviceIMEI(context);
        String androidId = getAndroidId(context);
        String serialnum = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // Reads the ro.serialno system property through reflection; any failure leaves
            // serialnum null, which becomes the placeholder below.
            serialnum = (String) (get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception e) {
        }
        // Each empty part is replaced by Constant.NULL_VALUE, so the digest input keeps the same
        // shape when some ids are unavailable.
        serial = m_szDevIDShort + (TextUtils.isEmpty(deviceId) ? Constant.NULL_VALUE : deviceId)
                + (TextUtils.isEmpty(androidId) ? Constant.NULL_VALUE : androidId)
                + (TextUtils.isEmpty(serialnum) ? Constant.NULL_VALUE : serialnum);
        md.update(serial.getBytes(), 0, serial.length());
        byte[] p_md5Data = md.digest();
        String m_szUniqueID = new String();

        int i = 0;
        for (i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            // Pads one-digit bytes: 0x0A gives "0a", not "a", so the 16-byte digest always gives
            // 32 hex characters.
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        // Locale.ENGLISH keeps the uppercasing independent of the device locale.
        m_szUniqueID = m_szUniqueID.toUpperCase(Locale.ENGLISH);
        return m_szUniqueID;
    }

    /***
     * 获取Mac地址
     * 
     * @return String mac地址
     */
    private String getWifiAddress() {
        String mac = "";

        try {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                mac = info.getMacAddress();
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        // A null or empty MAC, a missing Wi-Fi service or any exception all give an empty string.
        return (TextUtils.isEmpty(mac) ? "" : mac);
    }

    public String readCpuType() {
        String cpuType = "";
        String cpuInfoPath = "/proc/cpuinfo";
        try {
            FileReader cpuInfoReader = new FileReader(cpuInfoPath);
            BufferedReader br = new BufferedReader(cpuInfoReader, 8192);
            // Keeps the tokens after the label and colon on the first line: "Processor : AArch64
            // Processor rev 4" splits into six tokens and yields "AArch64 Processor rev 4".
            String[] arrayOfString = br.readLine().split("\\s+");
            for (int i = 2; i < arrayOfString.length; i++) {
                cpuType = cpuType + arrayOfString[i];
                if (i < arrayOfString.length - 1) {
                    cpuType = cpuType + " ";
                }
            }
            br.close();
        } catch (IOException e) {
        }
        // On an IOException, the text built so far is returned.
        return cpuType;
    }

    private String getTotalMemory(Context context) {
        String path = "/proc/meminfo";
        String content = null;
        BufferedReader br = null;
        long mTotal = 0;
        try {
            br = new BufferedReader(new FileReader(path), 8);
            String line;
            // Only the first line is read, which in /proc/meminfo is the MemTotal entry.
            if ((line = br.readLine()) != null) {
                content = line;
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

        try {
            int begin = content.indexOf(':');
            int end = content.indexOf('k');
            // Takes the number between ':' and the 'k' of kB and turns kB into MB by integer
            // division: "MemTotal: 3809036 kB" gives 3809036 / 1024 = 3719. A missing file or an
            // odd format leaves 0.
            mTotal = Integer.parseInt(content.substring(begin + 1, end).trim()) / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(mTotal);
    }

    public static String getAvailMemory(Context mContext) {
        long mAvail = 0;
        try {
            ActivityManager am =
                    ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(outInfo);
            // availMem is in bytes, so dividing by 1024 * 1024 gives whole MB; any failure returns
            // "0".
            mAvail = outInfo.availMem / (1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(mAvail);
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getOSName() {
        return OSName;
    }

    public void setOSName(String oSName) {
        OSName = oSName;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public void setOSVersion(String oSVersion) {
        OSVersion = oSVersion;
    }

    public String getOSLanguage() {
        return OSLanguage;
    }

    public void setOSLanguage(String oSLanguage) {
        OSLanguage = oSLanguage;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public String getWifiMac() {
        return WifiMac;
    }

    public void setWifiMac(String wifiMac) {
        WifiMac = wifiMac;
    }

    public String getCpuType() {
        return mCpuType;
    }

    public void setCpuType(String cpuType) {
        mCpuType = cpuType;
    }

    public String getTotalMem() {
        return mTotalMem;
    }

    public void setTotalmem(String totalMem) {
        mTotalMem = totalMem;
    }

    public String getAvailMem() {
        return mAvailMem;
    }

    public void setAvailMem(String availMem) {
        mAvailMem = availMem;
    }

    /**
     * Returns the SIM flag as the text "1" or "0" rather than a boolean.
     */
    public String isIsMobile() {
        return IsMobile ? "1" : "0";
    }

    public void setIsMobile(boolean isMobile) {
        IsMobile = isMobile;
    }

    public int getScreenWidth() {
        return ScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        ScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return ScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        ScreenHeight = screenHeight;
    }

    public float getDPI() {
        return DPI;
    }

    public void setDPI(float dPI) {
        DPI = dPI;
    }

    public String getDeviceIMEI(Context ctx) {
        String deviceIMEI = "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(Constant.SHARED_PREFERENCES_FILE_NAME,
                            Context.MODE_PRIVATE);
            String localIMEI = sp.getString(Constant.SHARED_PREFERENCES_KEY_IMEI, "");
            TelephonyManager telephonemanage = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            // getDeviceId is called through reflection. Any exception, including one thrown by
            // that call, makes the method return an empty string without using the cached IMEI.
            String strIMEI =
                    (String) telephonemanage.getClass().getMethod("getDeviceId")
                            .invoke(telephonemanage);
            // The live value wins, and the cached one is used only when the live one is empty; any
            // non-empty result is written back to the cache.
            deviceIMEI =
                    !TextUtils.isEmpty(strIMEI) ? strIMEI : (TextUtils.isEmpty(localIMEI) ? ""
                            : localIMEI);
            if(!TextUtils.isEmpty(deviceIMEI)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(Constant.SHARED_PREFERENCES_KEY_IMEI, deviceIMEI);
                editor.commit();
            }
            
            Log.d(TAG, "qk imei:" + deviceIMEI);
        } catch (Exception exception) {
            deviceIMEI = "";
        }

        return deviceIMEI;
    }

    public String getAndroidId(Context ctx) {
        String androidId = "";
        try {
            // The Android id is cached in the instance; an empty result is queried again on the
            // next call.
            if (TextUtils.isEmpty(mAndroidId)) {
                androidId = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                mAndroidId = androidId;
            } else {
                androidId = mAndroidId;
            }
        } catch (Exception exception) {
        }

        return androidId;
    }

}
