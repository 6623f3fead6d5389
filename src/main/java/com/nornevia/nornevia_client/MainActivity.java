/*
 * Hosts the app's screen and turns external start and stop intents into commands for
 * MangoVpnService, asking for VPN consent first when the system requires it. A start intent stores
 * its request id, then either starts the VPN at once or parks the proxy URL in pendingProxyUrl
 * until onActivityResult sees the consent result for request code 402. A pending update shares
 * pendingApkPath and pendingVersion with onResume, which hands a cached APK to the system
 * installer once both are set and installs are allowed. Saved lines are read back from shared
 * preferences as maps of string fields.
 */
package com.nornevia.nornevia_client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import callback.PermissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import mango.vpn.VpnBridgeHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import support.BaseActivity;

public final class MainActivity extends BaseActivity {
    /**
     * Keys under which onCreate registers its two handler instances.
     */
    public final String vpnComponent = "com.nornevia.accelerator/vpn";
    public final String updateComponent = "com.nornevia.accelerator/update";
    public final String linesPrefsName = "mango_saved_lines";
    public final String linesKey = "lines";
    /**
     * installApk records the version being installed under pendingUpdateVersionKey in this
     * preferences file before it launches the installer.
     */
    public final String updateStatePrefsName = "mango_update_state";
    public final String pendingUpdateVersionKey = "pending_update_version";
    /**
     * Consumed at most once by onActivityResult for request code 401, then cleared.
     */
    public PermissionCallback pendingCallback;
    public String pendingProxyUrl;
    /**
     * Empty until a start intent supplies one; it is forwarded to the service, used to report
     * failures here, and reset to empty on stop.
     */
    public String requestId;
    /**
     * Both this and pendingVersion must be non-blank for onResume to attempt an install; both are
     * cleared after an install or when the file is rejected.
     */
    public String pendingApkPath;
    public String pendingVersion;

    public MainActivity() {
        this.requestId = "";
    }

    // Signing certificates of a package; empty when none are reported.
    public static Signature[] getSignatures(PackageInfo info) {
        // From API 28 only SigningInfo is consulted, and older devices fall back to the signatures
        // field; the result is never null, so callers can iterate without checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo != null) {
                Signature[] signers = signingInfo.getApkContentsSigners();
                if (signers != null) {
                    return signers;
                }
            }
            return new Signature[0];
        }
        Signature[] signatures = info.signatures;
        return signatures == null ? new Signature[0] : signatures;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setMethodCallHandler(this.vpnComponent, new VpnBridgeHandler(this, 0));
        this.setMethodCallHandler(this.updateComponent, new VpnBridgeHandler(this, 1));
        // Handles the launching intent, so a start or stop request that created the activity is
        // acted on.
        this.handleIntent(this.getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent before it is processed.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        String apkPath = this.pendingApkPath;
        String version = this.pendingVersion;
        if (apkPath == null || StringsKt.isBlank(apkPath) || version == null || StringsKt.isBlank(version)) {
            return;
        }
        // On API 26+ the user must allow package installs first; the pending values are kept, so a
        // later resume retries once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        File file = this.resolveApkFile(apkPath);
        if (file != null && file.isFile()) {
            this.installApk(file, version);
            return;
        }
        // The path is outside the cache updates directory, not an .apk, or no longer a file, so
        // the pending update is dropped.
        this.pendingApkPath = null;
        this.pendingVersion = null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The callback is cleared even when it was absent, so a later result with the same code
        // cannot reach an old callback.
        if (requestCode == 401) {
            PermissionCallback cb = this.pendingCallback;
            if (cb != null) {
                cb.onResult(resultCode == RESULT_OK);
            }
            this.pendingCallback = null;
        }
        // 402: VPN consent requested from handleIntent
        if (requestCode == 402) {
            // The URL is cleared before acting, so a repeated result cannot restart the VPN; a
            // refusal or a missing URL reports the stored requestId as failed.
            String proxyUrl = this.pendingProxyUrl;
            this.pendingProxyUrl = null;
            if (resultCode == RESULT_OK && proxyUrl != null && !StringsKt.isBlank(proxyUrl)) {
                this.startVpn(proxyUrl);
            } else {
                MangoVpnService.log.failRequest(this.requestId);
            }
        }
    }

    public final void handleIntent(Intent intent) {
        String proxyUrl;
        // Stopping resets the pending start and the request id before telling the service to stop,
        // then sends the task to the background.
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.nornevia.accelerator.WINDOWS_STOP")) {
            this.pendingProxyUrl = null;
            this.requestId = "";
            this.startService(new Intent(this, MangoVpnService.class).setAction("com.nornevia.accelerator.STOP"));
            this.moveTaskToBack(true);
            return;
        }
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.nornevia.accelerator.WINDOWS_START")) {
            String rawProxyUrl = intent.getStringExtra("proxyUrl");
            if (rawProxyUrl != null) {
                proxyUrl = StringsKt.trim(rawProxyUrl).toString();
            } else {
                proxyUrl = null;
            }
            if (proxyUrl == null) {
                proxyUrl = "";
            }
            // A start with a missing or whitespace-only proxyUrl extra is ignored without
            // reporting a failure.
            if (!StringsKt.isBlank(proxyUrl)) {
                String requestIdExtra = intent.getStringExtra("requestId");
                this.requestId = requestIdExtra != null ? requestIdExtra : "";
                // VpnService.prepare returns null when consent is already granted, so the VPN
                // starts at once; otherwise the consent screen's result arrives in
                // onActivityResult with code 402.
                Intent prepare = VpnService.prepare(this);
                if (prepare == null) {
                    this.startVpn(proxyUrl);
                    return;
                }
                this.pendingProxyUrl = proxyUrl;
                this.startActivityForResult(prepare, 402);
            }
        }
    }

    public final void startVpn(String proxyUrl) {
        Intent startIntent = new Intent(this, MangoVpnService.class).setAction("com.nornevia.accelerator.START");
        startIntent.putExtra("proxyUrl", proxyUrl);
        startIntent.putExtra("requestId", this.requestId);
        try {
            // From API 26 the service is started as a foreground service; MangoVpnService calls
            // startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(startIntent);
            } else {
                this.startService(startIntent);
            }
        } catch (RuntimeException ignored) {
            // If the system refuses to start the service, the request is reported as failed; the
            // task is moved to the back either way.
            MangoVpnService.log.failRequest(this.requestId);
        }
        this.moveTaskToBack(true);
    }

    public final File resolveApkFile(String apkPath) {
        try {
            // Canonical paths resolve .. segments and symlinks before the prefix test, and the
            // appended separator means a sibling such as cache/updatesX does not match and the
            // directory itself is excluded.
            File root = new File(this.getCacheDir(), "updates").getCanonicalFile();
            File file = new File(apkPath).getCanonicalFile();
            if (file.getPath().startsWith(root.getPath() + File.separator)) {
                String name = file.getName();
                // Example: update.APK gives the extension APK, accepted case-insensitively; a name
                // with no dot gives an empty extension and is rejected.
                int index = name.lastIndexOf('.', name.length() - 1);
                String ext = index == -1 ? "" : name.substring(index + 1, name.length());
                if (ext.equalsIgnoreCase("apk")) {
                    return file;
                }
            }
        } catch (Throwable throwable) {
            // Paths that cannot be resolved are treated as missing.
        }
        return null;
    }

    public final void installApk(File file, String version) {
        this.getSharedPreferences(this.updateStatePrefsName, MODE_PRIVATE)
                .edit()
                .putString(this.pendingUpdateVersionKey, version)
                .apply();
        // The pending fields are cleared before the installer starts, so the next onResume does
        // not launch it a second time.
        this.pendingApkPath = null;
        this.pendingVersion = null;
        // The authority is the package name plus .fileprovider, which has to match the provider
        // the app declares; the installer receives a content URI instead of a file path.
        Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);

        Intent openIntent = new Intent("android.intent.action.VIEW");
        openIntent.setDataAndType(
                uri,
                "application/vnd.android.package-archive");
        // Without this grant the installer could not read the content URI.
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(openIntent);
    }

    /**
     * Returns one map per stored object with the seven fixed keys; optString turns missing keys
     * into empty strings, and entries that are not objects are skipped.
     */
    public final ArrayList<Map<String, Object>> loadLines() {
        ArrayList lines = new ArrayList();

        SharedPreferences saved = this.getSharedPreferences(this.linesPrefsName, MODE_PRIVATE);

        String raw = saved.getString(this.linesKey, "[]");
        if (raw == null) {
            raw = "[]";
        }

        Throwable failure = null;

        try {
            JSONArray array = new JSONArray(raw);
            int size = array.length();
            int i = 0;
            JSONObject obj;

            for (; i < size; i++) {
                obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }

                HashMap result = new HashMap();
                for (String name : CollectionsKt.listOf("id", "name", "type", "host", "port", "username", "password")) {
                    result.put(name, obj.optString(name));
                }
                lines.add(result);
            }
        } catch (Throwable e) {
            failure = e;
        }

        if (failure != null) {
            MangoVpnService.log.post("本地线路记录无法读取，已跳过异常数据");
        }

        return lines;
    }
}
