/*
 * Checks DeviceInfo against state set on Robolectric's host: setUp hands each test the Application
 * and the shadow of its TelephonyManager, and each test sets package, SIM, Settings or
 * shared-preference state before calling newInstance, which drops the shared instance and waits
 * for its background thread. The deviceId tests clear device.xml before each new instance, because
 * a stored device_id wins over every other source. OAID and MediaDrm values come from
 * IdProviderImpl and ShadowMediaDrm, which keep one value for the whole run, so a fresh call to
 * them gives the value to compare against.
 */
package com.pellalix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.id.impl.IdProviderImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    /**
     * Values set on this shadow are what DeviceInfo's telephony getters are expected to return,
     * once READ_PHONE_STATE is granted.
     */
    private ShadowTelephonyManager tm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** A new shared instance, as after a restart, once its background thread has set adId. */
    private DeviceInfo newInstance() throws InterruptedException {
        // Clearing the private static "instance" makes getInstance build a new DeviceInfo that
        // reads the state set just before; without it every test would get the first instance and
        // its kept values.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
        DeviceInfo info = DeviceInfo.getInstance();
        // Waits at most 250 × 20 ms = 5 s; on timeout the instance is returned with adId still
        // empty.
        for (int i = 0; i < 250 && info.adId.isEmpty(); i++) Thread.sleep(20);
        return info;
    }

    private void setSim(String imei0, String imei1, String imsi) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tm.setImei(0, imei0);
        // Slot 1 is set through setDeviceId rather than setImei, and getImei(app, 1) is still
        // expected to return it.
        tm.setDeviceId(1, imei1);
        tm.setSubscriberId(imsi);
    }

    @Test
    public void appFacts() throws Exception {
        // The mutable PackageInfo is the one the shadow package manager serves, so these edits are
        // what DeviceInfo reads.
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pkg.versionName = "1.2.0";
        pkg.versionCode = 34;
        pkg.applicationInfo.nonLocalizedLabel = "Demo App";
        DeviceInfo info = newInstance();
        // getInstance keeps returning the same object until the static field is cleared again.
        assertSame(info, DeviceInfo.getInstance());
        assertEquals("Demo App", info.appName);
        assertEquals(app.getPackageName(), info.packageName);
        assertEquals("1.2.0", info.versionName);
        assertEquals(34, info.versionCode);
        // versionString is name(code): "1.2.0" and 34 give "1.2.0(34)".
        assertEquals("1.2.0(34)", info.versionString);
        assertEquals("Demo App", info.getAppName(app));
        assertEquals("1.2.0(34)", info.getVersionString(app));
    }

    @Test
    public void appFactsWithoutVersion() throws Exception {
        DeviceInfo info = newInstance();
        // With no versionName set, "unknown" and code 0 are expected, giving "unknown(0)".
        assertEquals("unknown", info.versionName);
        assertEquals(0, info.versionCode);
        assertEquals("unknown(0)", info.versionString);
    }

    @Test
    public void oaidAndAdIdComeFromTheSystemProvider() throws Exception {
        DeviceInfo info = newInstance();
        // IdProviderImpl returns one UUID for the run, so this call gives the value DeviceInfo
        // read; both oaid and adId are expected to equal it.
        String id = new IdProviderImpl().getOAID(app);
        assertEquals(id, info.oaid);
        assertEquals(id, info.adId);
    }

    @Test
    public void mediaDrmId() throws Exception {
        String id = DeviceInfo.getMediaDrmId();
        // ShadowMediaDrm's 32 bytes as lowercase hex make 64 characters; id is the failure
        // message, so a mismatch shows the value.
        assertTrue(id, id.matches("[0-9a-f]{64}"));
        // The shadow's bytes never change during the run, so repeated calls and a new instance
        // must agree.
        assertEquals(id, DeviceInfo.getMediaDrmId());
        assertEquals(id, newInstance().mediaDrmId);
    }

    @Test
    public void telephonyIdsAreReadOnceThenServedFromTheFields() throws Exception {
        setSim("356938035643809", "356938035643817", "310260000000000");
        tm.setMeid("A0000041F39A8C");
        tm.setSimSerialNumber("89014103211118510720");
        tm.setLine1Number("+15555550100");
        DeviceInfo info = newInstance();
        assertEquals("356938035643809", info.getImei(app, 0));
        assertEquals("356938035643817", info.getImei(app, 1));
        assertEquals("A0000041F39A8C", info.getMeid(app));
        assertEquals("310260000000000", info.getImsi(app));
        assertEquals("89014103211118510720", info.getIccid(app));
        assertEquals("+15555550100", info.getPhoneNumber(app));
        // Changing the SIM after the first reads must not change the results: getImsi and
        // getImei(app, 0) are expected to return the values read before.
        tm.setSubscriberId("310260999999999");
        tm.setImei(0, "490154203237518");
        assertEquals("310260000000000", info.getImsi(app));
        assertEquals("356938035643809", info.getImei(app, 0));
    }

    @Test
    public void telephonyIdsAreUnknownWithoutPermission() throws Exception {
        // Values are set but READ_PHONE_STATE is never granted, so each getter, even those with
        // nothing set, is expected to return "unknown".
        tm.setImei(0, "356938035643809");
        tm.setSubscriberId("310260000000000");
        DeviceInfo info = newInstance();
        assertEquals("unknown", info.getImei(app, 0));
        assertEquals("unknown", info.getImei(app, 1));
        assertEquals("unknown", info.getMeid(app));
        assertEquals("unknown", info.getImsi(app));
        assertEquals("unknown", info.getIccid(app));
        assertEquals("unknown", info.getPhoneNumber(app));
    }

    @Test
    public void androidId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c8e1f0b7d2946");
        assertEquals("5a3c8e1f0b7d2946", newInstance().getAndroidId(app));
    }

    /** Each step takes away the source chosen before it, so the next one in the order wins. */
    @Test
    public void deviceIdFollowsItsOrder() throws Exception {
        setSim("356938035643809", "356938035643817", "310260000000000");
        // Traced order: slot-0 IMEI; with it null, the slot-1 IMEI; with the permission denied,
        // the provider's OAID; with oaid "aaaa-aaaa" and adId "ad-5f2c91", the adId.
        assertEquals("356938035643809", newDeviceId(null, null));
        setSim(null, "356938035643817", "310260000000000");
        assertEquals("356938035643817", newDeviceId(null, null));

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(new IdProviderImpl().getOAID(app), newDeviceId(null, null));
        assertEquals("ad-5f2c91", newDeviceId("aaaa-aaaa", "ad-5f2c91"));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c8e1f0b7d2946");
        // nameUUIDFromBytes gives the same name-based UUID for the same bytes, so the test can
        // compute the id DeviceInfo is expected to derive from ANDROID_ID once oaid and adId are
        // empty.
        String fromAndroidId = UUID.nameUUIDFromBytes("5a3c8e1f0b7d2946".getBytes("UTF-8")).toString();
        assertEquals(fromAndroidId, newDeviceId("", ""));

        // With this ANDROID_ID, as with "ababab" below, the ANDROID_ID step is expected to be
        // passed over and the MediaDrm id used.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(DeviceInfo.getMediaDrmId(), newDeviceId("", ""));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ababab");
        assertEquals(DeviceInfo.getMediaDrmId(), newDeviceId("", ""));

        DeviceInfo info = newInstance();
        // With oaid, adId and mediaDrmId emptied, no permission, ANDROID_ID still "ababab" and
        // nothing stored, the id is expected to be a random UUID: parsing and printing it again
        // gives the same string, and it differs from the ANDROID_ID UUID.
        info.oaid = "";
        info.adId = "";
        info.mediaDrmId = "";
        app.getSharedPreferences("device.xml", 0).edit().clear().commit();
        String random = info.getDeviceId(app);
        assertEquals(random, UUID.fromString(random).toString());
        assertNotEquals(fromAndroidId, random);
    }

    /** The id on a new instance with no stored id; oaid and adId replace theirs when not null. */
    private String newDeviceId(String oaid, String adId) throws Exception {
        // Clearing device.xml removes any stored device_id, which would otherwise be returned
        // before any source is tried.
        app.getSharedPreferences("device.xml", 0).edit().clear().commit();
        DeviceInfo info = newInstance();
        // null keeps what the new instance read; "" empties that source so the next one in the
        // order is tried.
        if (oaid != null) info.oaid = oaid;
        if (adId != null) info.adId = adId;
        return info.getDeviceId(app);
    }

    @Test
    public void storedDeviceIdWinsAndSurvivesANewInstance() throws Exception {
        setSim("356938035643809", null, null);
        // The first id is the slot-0 IMEI; after the IMEI changes, a new instance still returns
        // it, so it is expected to have been kept in device.xml under device_id, which the direct
        // write below confirms is the key read first.
        String first = newInstance().getDeviceId(app);
        assertEquals("356938035643809", first);
        tm.setImei(0, "490154203237518");
        assertEquals(first, newInstance().getDeviceId(app));

        app.getSharedPreferences("device.xml", 0).edit().putString("device_id", "stored-7c1e").commit();
        assertEquals("stored-7c1e", newInstance().getDeviceId(app));
    }

    @Test
    public void isRootedWhenAnSuPathExists() throws Exception {
        DeviceInfo info = newInstance();
        assertFalse(info.isRooted());
        File su = new File("/data/local/su");
        // mkdirs returns true only when it created a directory, so cleanup removes parents only in
        // that case; File.delete fails on a non-empty directory, leaving existing contents alone.
        boolean madeDirs = su.getParentFile().mkdirs();
        assertTrue(su.createNewFile());
        try {
            assertTrue(info.isRooted());
        } finally {
            su.delete();
            if (madeDirs) {
                su.getParentFile().delete();
                su.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void collectLauncherPackages() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        DeviceInfo info = newInstance();
        List<String> packages = new ArrayList<>();
        // collectLauncherPackages fills the caller's list and returns the count; a null list is
        // expected to give -1.
        assertEquals(1, info.collectLauncherPackages(app, packages));
        assertEquals(List.of("com.example.launcher"), packages);
        assertEquals(-1, info.collectLauncherPackages(app, null));
    }

    @Test
    public void cpuHardwareIsTheFirstHardwareLineOfProcCpuinfo() throws Exception {
        // The expectation is built as DeviceInfo is expected to work: the first line containing
        // "Hardware", keeping all text after its first colon, so "Hardware\t: X" gives " X"; with
        // no such line, "".
        String line = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .filter(l -> l.contains("Hardware")).findFirst().orElse(null);
        String expected = line == null ? "" : line.substring(line.indexOf(':') + 1);
        assertEquals(expected, newInstance().getCpuHardware());
    }

    @Test
    public void openUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DeviceInfo.openUrl(activity, "https://example.com/a"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/a"), started.getData());

        // With activity checking on, starting an intent no activity resolves throws, and no viewer
        // is registered, so openUrl is expected to return false.
        shadowOf(app).checkActivities(true);
        assertFalse(DeviceInfo.openUrl(activity, "https://example.com/b"));
    }
}
