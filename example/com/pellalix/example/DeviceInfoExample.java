/*
 * The library's start: Robolectric plays the host, then each job is called once through
 * DeviceInfo.getInstance() as an app would, and what comes back is printed.
 * Run with: mvn -q test -Dtest=DeviceInfoExample
 */
package com.pellalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.pellalix.device.DeviceInfo;
import com.pellalix.device.DeviceInfo$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoExample {
    @Test
    public void run() throws Exception {
        // The host's part: the app's label and version, the phone permission and the SIM.
        Application app = RuntimeEnvironment.getApplication();
        // The mutable PackageInfo is the one the shadow package manager serves, so these version
        // and label values are what DeviceInfo reads; the test expects versionString "1.2.0(34)"
        // from them.
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pkg.versionName = "1.2.0";
        pkg.versionCode = 34;
        pkg.applicationInfo.nonLocalizedLabel = "Demo App";
        // Without READ_PHONE_STATE the test expects every telephony getter to return "unknown"
        // instead of the SIM values below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei(0, "356938035643809");
        // Slot 1 is set through setDeviceId rather than setImei; the test still expects
        // getImei(app, 1) to return it.
        shadowOf(tm).setDeviceId(1, "356938035643817");
        shadowOf(tm).setMeid("A0000041F39A8C");
        shadowOf(tm).setSubscriberId("310260000000000");
        shadowOf(tm).setSimSerialNumber("89014103211118510720");
        shadowOf(tm).setLine1Number("+15555550100");
        // One activity registered for MAIN with CATEGORY_LAUNCHER, so step 9 is expected to print
        // count 1 and its package name.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        // The app's part.
        DeviceInfo info = DeviceInfo.getInstance();
        // adId is filled by a background thread after getInstance; waiting up to 100 × 20 ms = 2 s
        // lets step 3 print it rather than the empty starting value.
        for (int i = 0; i < 100 && info.adId.isEmpty(); i++) Thread.sleep(20);
        System.out.println("1  appName=" + info.appName + " packageName=" + info.packageName
                + " versionName=" + info.versionName + " versionCode=" + info.versionCode
                + " versionString=" + info.versionString + " getAppName=" + info.getAppName(app)
                + " getVersionString=" + info.getVersionString(app));
        System.out.println("2  oaid=" + info.oaid);
        System.out.println("3  adId=" + info.adId);
        System.out.println("4  getMediaDrmId=" + DeviceInfo.getMediaDrmId() + " mediaDrmId=" + info.mediaDrmId);
        System.out.println("5  imei0=" + info.getImei(app, 0) + " imei1=" + info.getImei(app, 1)
                + " meid=" + info.getMeid(app) + " imsi=" + info.getImsi(app)
                + " iccid=" + info.getIccid(app) + " phoneNumber=" + info.getPhoneNumber(app));
        System.out.println("6  androidId=" + info.getAndroidId(app));
        // With the SIM and permission set above and nothing stored in device.xml, the test expects
        // the slot-0 IMEI here.
        System.out.println("7  deviceId=" + info.getDeviceId(app));
        System.out.println("8  isRooted=" + info.isRooted());
        List<String> packages = new ArrayList<>();
        // The list is filled by the call and the count returned; a null list is expected to give
        // -1.
        System.out.println("9  collectLauncherPackages=" + info.collectLauncherPackages(app, packages) + " " + packages);
        System.out.println("10 cpuHardware=" + info.getCpuHardware());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openUrl is expected to start an ACTION_VIEW intent for the URL and return true;
        // getNextStartedActivity shows that intent, or null if none was started.
        System.out.println("11 openUrl=" + DeviceInfo.openUrl(activity, "https://example.com/")
                + " started=" + shadowOf(activity).getNextStartedActivity());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        DeviceInfo$$ExternalSyntheticApiModelOutline0.m(params, 2);
        System.out.println("12 preferredDisplayModeId=" + params.preferredDisplayModeId);
    }
}
