/*
 * Gathers app metadata and device identifiers into one shared instance that is created on first
 * use. The constructor fills the app name, package and version fields and the MediaDrm id. It also
 * starts the OAID lookup, whose callback writes oaid later, and a background thread that writes
 * adId later, so both may still hold their defaults just after getInstance returns. Telephony
 * values are read once under telephonyState and then served from fields. getDeviceId picks among
 * these sources in a fixed order and caches the result in memory and in shared preferences.
 */
package com.pellalix.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pellalix.android.ActivityManager;
import com.pellalix.oaid.DeviceID;
import com.pellalix.oaid.IGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DeviceInfo {
    /**
     * Shared instance, assigned once inside getInstance's synchronized block.
     */
    private static volatile DeviceInfo instance;

    /**
     * 应用名称
     */
    public String appName = "";

    /**
     * 包名
     */
    public String packageName = "";

    /**
     * 版本号
     */
    public String versionName = "";

    public int versionCode = 0;

    public String versionString = "";

    /**
     * OAID, 不支持时为空字符串
     */
    public String oaid = "unknown";

    /**
     * Filled once by the constructor from getMediaDrmId, so it is empty on devices where that
     * lookup fails.
     */
    public String mediaDrmId = "";
    /**
     * 半广告设备Id, 能取到原始的Id, 也能取到 md5 uuid 后的 android id
     */
    private String deviceId = "";
    /**
     * Written by the constructor's background thread, so it stays empty until that thread
     * finishes, or for good if the lookup throws.
     */
    public volatile String adId = "";
    /**
     * 电话相关读取到了的状态
     */
    private int telephonyState = 0;

    private String phoneNumber = "";
    private String imei = "";
    private String imei2 = "";
    private String meid = "";
    private String imsi = "";
    private String iccid = "";

    private DeviceInfo() {
        if (Logger.getLevel() <= 0) {
            Logger.debug("YYSystem", "init");
            try {
                // The throwable is never thrown. It only carries the call stack that created the
                // instance into the warning log.
                Throwable throwable = new RuntimeException("YYSystem");
                throwable.fillInStackTrace();
                Log.w("YYSystem", "Called: " + this, throwable);
            } catch (Exception e) {
                Log.w("YYSystem", "Exception: " + e.toString());
            }
        }
        // OAID may arrive later through a callback, so oaid is not guaranteed to be final when the
        // constructor returns.
        initOaid(ActivityManager.getContext());
        mediaDrmId = getMediaDrmId();

        appName = getAppName(ActivityManager.getContext());
        packageName = getPackageName(ActivityManager.getContext());
        versionName = getVersionName(ActivityManager.getContext());
        versionCode = getVersionCode(ActivityManager.getContext());
        // Calls getVersionName and getVersionCode again to build the combined string.
        versionString = getVersionString(ActivityManager.getContext());

        // Exceptions are swallowed here, so a failed lookup leaves adId empty and getDeviceId
        // simply skips it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adId = IdProvider.getIdResult(ActivityManager.getContext()).getOaid();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only versionCode is used. On any failure the method returns 0.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppVersionCode Exception");
            Logger.track("YYSystem", "Exception Track: " + e);
        }

        return versionCode;
    }

    private String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // 当前应用的版本名称
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppVersionName Exception");
            Logger.track("YYSystem", "Exception Track: " + e);
        }
        // A missing version name or a failed lookup both become "unknown".
        if (versionName == null) {
            versionName = "unknown";
        }
        return versionName;
    }

    @SuppressLint("HardwareIds")
    private TelephonyManager getTelephonyManager(Context context) {
        TelephonyManager tm;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the runtime permission this returns null before touching the cache, so
                // telephonyState stays 0 and a later call retries once the permission is granted.
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.track("YYSystem", "TelephonyManager, Permission Denied. ");
                    return null;
                }
            }
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
        // The getters called below each call back into this method. Because telephonyState is
        // already 1, they skip this block and query tm directly, which avoids recursion. Setting 2
        // afterwards switches every getter to the cached fields, which are never refreshed.
        if (tm != null && telephonyState == 0) {
            telephonyState = 1;
            phoneNumber = getPhoneNumber(context);
            imei = getImei(context, 0);
            imei2 = getImei(context, 1);
            meid = getMeid(context);
            imsi = getImsi(context);
            iccid = getIccid(context);
            telephonyState = 2;
        }
        return tm;
    }

    private void initOaid(Context context) {
        boolean isSupported = DeviceID.supportedOAID(context);
        Logger.debug("YYSystem", DeviceID.deviceInfo() + "\n" + "supportOAID: " + isSupported);
        // An empty oaid fails isInvalid, so getDeviceId will not choose it.
        if (!isSupported) {
            oaid = "";
            return;
        }
        try {
            DeviceID.getOAID(context, new IGetter() {
                @Override
                public void onOAIDGetComplete(String id) {
                    oaid = id;
                    Logger.info("YYSystem", "OAID====>" + oaid);
                }

                @Override
                public void onOAIDGetError(Exception e) {
                    Logger.error("YYSystem","onOAIDGetError====>" + e);
                }
            });
        } catch (Exception e) {
            Logger.error("YYSystem", "GetOaid Exception");
            Logger.track("YYSystem", "Exception Track: " + e);
        }
    }

    private String getPackageName(Context context) {
        String packageName = null;
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            Logger.error("YYSystem", "GetBundleId Exception");
            Logger.track("YYSystem", "Exception Track: " + e);
        }
        // Normalizes a null package name to an empty string so the public field is never null.
        if (packageName == null) {
            packageName = "";
        }
        return packageName;
    }

    public String getAppName(Context ctx) {
        String appName = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            ApplicationInfo info = ctx.getApplicationInfo();
            // String.valueOf turns the CharSequence label into a String. On failure the name stays
            // empty.
            appName = String.valueOf(manager.getApplicationLabel(info));
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppName Exception");
            Logger.track("YYSystem", "Exception Track: " + e);
        }
        return appName;
    }

    /**
     * 获取 IccId 号
     *
     * @return 返回 iccid 号字符串
     */
    public String getIccid(Context context) {
        // Calling this first may fill the whole cache, in which case the cached value is returned
        // instead of querying tm.
        TelephonyManager tm = getTelephonyManager(context);
        if (telephonyState == 2) {
            return iccid;
        }
        // "unknown" covers a missing manager or a failed call, but a null from the platform call
        // is returned unchanged.
        if (tm == null) return "unknown";
        try {
            return tm.getSimSerialNumber();
        } catch (Exception e) {
            Logger.error("YYSystem", String.format("GetICCID failed, %s ", e.toString()));
            return "unknown";
        }
    }

    /**
     * 获取IMSI号
     *
     * @return 返回IMSI字符串
     */
    public String getImsi(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (telephonyState == 2) {
            return imsi;
        }
        if (tm == null) return "unknown";
        try {
            return tm.getSubscriberId();
        } catch (Exception e) {
            Logger.error("YYSystem", String.format("GetIMSI failed, %s ", e.toString()));
            return "unknown";
        }
    }

    public String getVersionString(Context context) {
        // For example, name "1.2.0" with code 34 gives "1.2.0(34)". The digits of %d follow the
        // default locale.
        return String.format(Locale.getDefault(), "%s(%d)", this.getVersionName(context), this.getVersionCode(context));
    }

    /**
     * 获取 ANDROID_ID
     *
     * @return 返回 ANDROID_ID 字符串
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId(Context context) {
        try {
            // May return null. Callers such as getDeviceId run the result through isInvalid.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return "unknown";
    }

    /**
     * 获取 meid 号
     *
     * @return 返回 meid 号字符串
     */
    public String getMeid(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (telephonyState == 2) {
            return meid;
        }
        if (tm == null) return "unknown";
        try {
            // From API 26 the platform getter is used. Older releases read a system property
            // through reflection, and an empty value falls through to "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return tm.getMeid();
            } else {
                try {
                    Class<?> clazz = Class.forName("android.os.SystemProperties");
                    Method method = clazz.getMethod("get", String.class, String.class);
                    String meid = (String) method.invoke(null, "ril.cdma.meid", "");
                    if (!TextUtils.isEmpty(meid)) {
                        return meid;
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                         ClassNotFoundException e) {
                    e.printStackTrace();
                    Logger.error("YYSystem", String.format("GetMeid, failed , %s", e.getMessage()));
                }
            }
        } catch (Exception e) {
            Logger.error("YYSystem", String.format("GetMeid failed, %s ", e.toString()));
        }
        return "unknown";
    }

    /**
     * 半广告设备 id
     *
     * @return 设备唯一 ID
     */
    public String getDeviceId(Context context) {
        // An id already found in memory is returned without touching preferences or hardware.
        if (!DeviceInfo.isInvalid(this.deviceId)) {
            return this.deviceId;
        }
        // A stored id survives restarts and wins over every hardware source, so the chosen id
        // stays stable once saved.
        SharedPreferences prefs = context.getSharedPreferences("device.xml", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        if (!DeviceInfo.isInvalid(deviceId)) {
            this.deviceId = deviceId;
            return deviceId;
        }
        String imei1 = this.getImei(context, 0);
        String imei2 = this.getImei(context, 1);
        // Order of preference: IMEI slot 0, IMEI slot 1, oaid if it has more than two distinct
        // characters, then adId. For example, oaid "aaaa-aaaa" has only 'a' and '-' and is
        // rejected, while "ab-c" is accepted.
        if (!DeviceInfo.isInvalid(imei1)) {
            deviceId = imei1;
        } else if (!DeviceInfo.isInvalid(imei2)) {
            deviceId = imei2;
        } else if (this.hasMoreDistinctChars(oaid, 2)) {
            deviceId = oaid;
        } else if (!DeviceInfo.isInvalid(adId)) {
            deviceId = adId;
        }

        // Falls back to the Android ID, excluding one fixed value and low-variety strings. The
        // accepted value becomes a name-based MD5 UUID of its UTF-8 bytes.
        if (DeviceInfo.isInvalid(deviceId)) {
            String androidId = this.getAndroidId(context);
            if (!"9774d56d682e549c".equals(androidId) && this.hasMoreDistinctChars(androidId, 2)) {
                try {
                    deviceId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Falls back to the MediaDrm id and finally to a random UUID, so the returned id is
            // never invalid.
            if (DeviceInfo.isInvalid(deviceId)) {
                if (!DeviceInfo.isInvalid(mediaDrmId)){
                    deviceId = mediaDrmId;
                } else {
                    deviceId = UUID.randomUUID().toString();
                }
            }
        }
        this.deviceId = deviceId;
        // commit writes synchronously, so the id is on disk before the method returns.
        prefs.edit().putString("device_id", deviceId).commit();
        return deviceId;
    }

    /**
     * 获取手机号码
     */
    public String getPhoneNumber(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        if (telephonyState == 2) {
            return phoneNumber;
        }
        if (tm == null) return "unknown";
        try {
            return tm.getLine1Number();
        } catch (Exception e) {
            return "unknown";
        }
    }

    public static DeviceInfo getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // constructing an instance.
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    public static String getMediaDrmId() {
        String did = "";
        try {
            // Scheme UUID built from the two constants held in WIDEVINE_UUID.
            UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
            MediaDrm widevineMediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineId;
            try {
                widevineId = widevineMediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            } finally {
                // The native DRM session is scarce, so it is released however the read ends.
                widevineMediaDrm.release();
            }
            if (widevineId != null) {
                StringBuilder builder = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so byte -1 becomes "ff" and a
                // 32-byte id becomes 64 characters.
                for (byte widevineIdByte : widevineId) {
                    // this will result in the id will display in hex string format
                    builder.append(String.format("%02x", widevineIdByte));
                }
                did = builder.toString();
            }
        } catch (Exception | Error ignored) {
        }
        return did;
    }

    /**
     * Fixed file locations whose mere presence counts as root.
     */
    private static final String[] suPaths = {"/su", "/su/bin/su", "/sbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck", "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr", "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd", "/system/bin/conbb",
            "/system/xbin/conbb"};

    /**
     * Only checks whether a file exists at each path and never executes anything. The first hit
     * returns true.
     */
    public boolean isRooted() {
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds the package of every launcher activity to the caller's raw list, so a package with
     * several launcher activities is added more than once. Returns -1 when the manager or list is
     * null or the query throws.
     */
    public int collectLauncherPackages(Context context, List packages) {
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            Logger.error("YYSystem", "get PackageManager is null");
            return -1;
        }
        if (packages == null) return -1;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            List<ResolveInfo> resolveInfos = manager.queryIntentActivities(intent, 0);
            for (int i = 0; i < resolveInfos.size(); i++) {
                packages.add(resolveInfos.get(i).activityInfo.packageName);
            }
            Logger.info("YYSystem", "list size:" + packages.size());
            // The count includes any entries the list already held before the call.
            return packages.size();
        } catch (Exception e) {
        }
        Logger.error("YYSystem", "get ResolveInfo is null");
        return -1;
    }

    public String getImei(Context context, int slotId) {
        TelephonyManager tm = getTelephonyManager(context);
        if (telephonyState == 2) {
            if (slotId == 1) return imei2;
            return imei;
        }
        if (tm == null) return "unknown";
        try {
            // Slot 1 uses getDeviceId(int) through reflection. Any other slot id is treated as
            // slot 0, which uses getDeviceId() before API 26 and getImei(0) through reflection
            // from API 26 on.
            if (slotId == 1) {
                Class<?> clazz = tm.getClass();
                Method method = clazz.getMethod("getDeviceId", int.class);
                return (String) method.invoke(tm, 1);
            } else {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? tm.getDeviceId() : (String) (tm.getClass().getMethod("getImei", int.class).invoke(tm, 0));
            }
        } catch (Exception e) {
            Logger.error("YYSystem", String.format("GetImeiN %d, failed, %s ", slotId, e.toString()));
            return "unknown";
        }
    }

    public String getCpuHardware() {
        String cpuInfo = "";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            // Takes the text after the first colon on the first line containing "Hardware",
            // keeping leading whitespace. For example, "Hardware\t: X1" gives " X1", and no match
            // leaves an empty string.
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    String[] array = line.split(":");
                    cpuInfo = array[1];
                    break;
                }
            }
            br.close();
        } catch (IOException e) {
        }
        return cpuInfo;
    }

    /**
     * Treats null, blank, "unknown", "null" and a string of fourteen zeros as missing ids.
     */
    static boolean isInvalid(String deviceId) {
        return deviceId == null || deviceId.trim().length() == 0 || deviceId.equals("unknown") || deviceId.equals("null") || deviceId.equals("00000000000000");
    }

    /**
     * Collects distinct characters and stops scanning once more than numDifferent have been seen.
     * With numDifferent 2, "aab" gives {a,b}, so false, and "abc" gives true. The per-character
     * counts are never read.
     */
    private boolean hasMoreDistinctChars(String str, int numDifferent) {
        if (DeviceInfo.isInvalid(str)) return false;
        Map<Character, Integer> countMap = new HashMap<>();
        int i = 0;
        while (i < str.length() && countMap.size() <= numDifferent) {
            char c = str.charAt(i);
            if (countMap.get(c) != null) {
                countMap.put(c, countMap.get(c) + 1);
            } else {
                countMap.put(c, 1);
            }
            ++i;
        }
        return countMap.size() > numDifferent;
    }


    /**
     * Any failure, including no activity to handle the URI, returns false instead of throwing.
     */
    public static Boolean openUrl(Context ctx, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
