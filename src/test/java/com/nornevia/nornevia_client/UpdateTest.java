/*
 * Robolectric tests of the update channel's install, completion and compatibility calls. Before
 * each test the installed package is version 1.0, code 1, signed with OLD. A one-byte archive "app
 * 2.apk" in cache/updates is registered with the shadow package manager as version 2.0, code 2,
 * signed with NEW, with the history OLD then NEW, that is, a rotated key. Tests then vary the
 * archive's package, version and signers, the unknown-sources permission and the installed
 * package, and check the replies, the intents started and the saved pending version.
 */
package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Two distinct fake certificates: OLD signs the installed app, and NEW signs the update.
     */
    private static final Signature OLD = new Signature(new byte[] {1, 2, 3});
    private static final Signature NEW = new Signature(new byte[] {4, 5, 6});
    private final Host host = new Host();
    private final ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
    /**
     * The mutable record lets tests change the installed version and signer after setup, and the
     * calls under test then read those changes.
     */
    private final PackageInfo installed = packages.getInternalMutablePackageInfo(host.activity.getPackageName());
    private final PackageInfo archive = new PackageInfo();
    private File apk;

    /**
     * Builds signing info through its shadow; a null history leaves only the current signers.
     */
    private static SigningInfo signing(Signature[] signers, Signature[] history) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        shadowOf(info).setPastSigningCertificates(history);
        return info;
    }

    @Before
    public void setUp() throws Exception {
        installed.versionName = "1.0";
        installed.setLongVersionCode(1);
        installed.signingInfo = signing(new Signature[] {OLD}, null);
        File updates = new File(host.activity.getCacheDir(), "updates");
        updates.mkdirs();
        // The space in the name checks that the content URI encodes it as %20.
        apk = new File(updates, "app 2.apk");
        // The bytes are never parsed, because the archive's info comes from the shadow package
        // manager, keyed by this path.
        Files.write(apk.toPath(), new byte[] {1});
        archive.packageName = host.activity.getPackageName();
        archive.versionName = "2.0";
        archive.setLongVersionCode(2);
        archive.signingInfo = signing(new Signature[] {NEW}, new Signature[] {OLD, NEW});
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    private Host.Reply install(String path, String version) {
        return host.call(Host.UPDATE, "installApk", Map.of("path", path, "version", version));
    }

    private void assertInstallerOpened() {
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI path is the root name updates followed by the percent-encoded file name.
        assertEquals("content://com.nornevia.nornevia_client.fileprovider/updates/app%202.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // Masking checks only that read permission is granted, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installOpensTheInstallerForAnUpdateSignedWithARotatedKey() {
        // With permission to install from unknown sources, the installer opens at once and 2.0 is
        // saved as pending for consumeCompletedUpdate to report later.
        packages.setCanRequestPackageInstalls(true);
        assertEquals("installer_opened", install(apk.getPath(), "2.0").value);
        assertInstallerOpened();
        assertEquals("2.0", host.activity.getSharedPreferences("mango_update_state", 0).getString("pending_update_version", null));
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensTheInstallerOnResume() {
        packages.setCanRequestPackageInstalls(false);
        // Without that permission the reply says it was requested and the install waits.
        assertEquals("permission_requested", install(apk.getPath(), "2.0").value);
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:com.nornevia.nornevia_client", settings.getDataString());
        packages.setCanRequestPackageInstalls(true);
        // Coming back to the activity (pause, then resume) starts the deferred install once
        // permission has been granted.
        host.controller.pause().resume();
        assertInstallerOpened();
    }

    @Test
    public void invalidUpdatesAreRefused() throws Exception {
        File outside = new File(host.activity.getCacheDir(), "app.apk");
        Files.write(outside.toPath(), new byte[] {1});
        File notApk = new File(apk.getParentFile(), "app.zip");
        Files.write(notApk.toPath(), new byte[] {1});
        // Each call is refused with invalid_update: a file outside cache/updates, a path escaping
        // it with .., a name not ending in .apk, a missing file and a blank version.
        assertEquals("invalid_update", install(outside.getPath(), "2.0").code);
        assertEquals("invalid_update", install(apk.getParent() + "/../app.apk", "2.0").code);
        assertEquals("invalid_update", install(notApk.getPath(), "2.0").code);
        assertEquals("invalid_update", install(apk.getParent() + "/missing.apk", "2.0").code);
        assertEquals("invalid_update", install(apk.getPath(), " ").code);
    }

    @Test
    public void incompatibleUpdatesAreRefusedWithTheirReason() {
        String mismatch = "更新安装包的应用或版本不匹配，请到官网下载。";
        // The archive is 2.0, so asking for 3.0 mismatches. The same message covers a version code
        // equal to the installed one and a different package name.
        assertEquals(mismatch, install(apk.getPath(), "3.0").message);
        archive.setLongVersionCode(1);
        assertEquals(mismatch, install(apk.getPath(), "2.0").message);
        archive.setLongVersionCode(2);
        archive.packageName = "other.app";
        assertEquals(mismatch, install(apk.getPath(), "2.0").message);
        archive.packageName = host.activity.getPackageName();

        // An archive with two current signers and no history is refused with a separate message,
        // since its signer cannot be checked.
        archive.signingInfo = signing(new Signature[] {NEW, OLD}, null);
        assertEquals("无法核对更新签名，请到官网下载。", install(apk.getPath(), "2.0").message);
        // A history that lacks OLD shows no rotation from the installed key, so the update is
        // incompatible and gets its own code and message.
        archive.signingInfo = signing(new Signature[] {NEW}, new Signature[] {NEW});
        Host.Reply foreign = install(apk.getPath(), "2.0");
        assertEquals("incompatible_update", foreign.code);
        assertEquals("此安装包不适合当前版本，请到官网下载匹配的兼容包；不要卸载或清空数据。", foreign.message);

        // Once the installed package is gone its signer cannot be read, which gives a third
        // message. No installer is opened in any of these cases.
        packages.removePackage(host.activity.getPackageName());
        assertEquals("无法核对更新兼容性，请重新下载或到官网下载。", install(apk.getPath(), "2.0").message);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void completedUpdateIsReportedOnceInstalled() {
        // Simulates an earlier install that recorded 2.0 as pending.
        host.activity.getSharedPreferences("mango_update_state", 0).edit().putString("pending_update_version", "2.0").commit();
        // While the installed version is still 1.0 nothing is reported, and the next call shows
        // the pending value was kept.
        assertNull(host.call(Host.UPDATE, "consumeCompletedUpdate", null).value);
        installed.versionName = "2.0";
        assertEquals("2.0", host.call(Host.UPDATE, "consumeCompletedUpdate", null).value);
        // Once reported, the pending version is consumed, so asking again gives null.
        assertNull(host.call(Host.UPDATE, "consumeCompletedUpdate", null).value);
    }

    @Test
    public void compatibilityReportsTheSingleSignersHash() throws Exception {
        Map<?, ?> compatibility = (Map<?, ?>) host.call(Host.UPDATE, "getUpdateCompatibility", null).value;
        assertEquals(Build.VERSION.SDK_INT, compatibility.get("sdkInt"));
        StringBuilder hex = new StringBuilder();
        // Expected value: the SHA-256 of the installed signer's bytes in lowercase hex, two digits
        // per byte.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(OLD.toByteArray())) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), compatibility.get("certificateSha256"));

        // With no signing info the signer cannot be read, and the call fails with
        // update_signer_unavailable.
        installed.signingInfo = null;
        assertEquals("update_signer_unavailable", host.call(Host.UPDATE, "getUpdateCompatibility", null).code);
    }
}
