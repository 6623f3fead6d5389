/*
 * Routes named requests from the call object to actions on the hosting MainActivity. The mode
 * fixed at construction picks one of two command sets. Mode 0 covers stored proxy lines, the VPN
 * permission prompt, starting and stopping MangoVpnService, and a status snapshot read from its
 * static fields. Any other mode covers checking and installing an update APK, confirming a
 * finished update, the signing-certificate digest and the update folder. Saved lines live as one
 * JSON array string in the activity's shared preferences under linesKey, and each save or delete
 * rewrites that whole array.
 */
package mango.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import com.nornevia.nornevia_client.MainActivity;
import com.nornevia.nornevia_client.MangoVpnService;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import m1.k;

import o0.e0_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnBridgeHandler implements k{
    /**
     * 0 selects the line and VPN commands; every other value selects the update commands.
     */
    public final int mode;

    public VpnBridgeHandler(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final MainActivity activity;

    /**
     * Each branch replies through callback once and returns, except requestPermission when a
     * system prompt is needed. Checked exceptions from package lookups, SHA-256 and JSON building
     * are not caught here and propagate instead.
     */
    @Override
    public final void v(e0_2 call, l1.k callback) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        switch(this.mode){
            case 0:
            // The request name in call.d selects the branch; names neither set knows fall to
            // callback.b().
            String method = (String) call.d;
            switch (method) {
                case "loadLines" -> {
                    callback.d(activity.loadLines());
                    return;
                }
                case "saveLine" -> {
                    Map<String, Object> line = (Map<String, Object>) call.A("line");
                    // Rejects a missing map, a missing id or an id whose text is blank;
                    // String.valueOf turns a numeric id such as 7 into "7".
                    if (line == null || line.get("id") == null || StringsKt.isBlank(String.valueOf(line.get("id")))) {
                        callback.a("invalid_line", "线路数据不完整", null);
                        return;
                    }
                    // Copies every stored line except one with the same id, so saving an existing
                    // id replaces it and moves it to the end: stored [a, b, c], save b, gives [a,
                    // c, b].
                    JSONArray next = new JSONArray();
                    String id = String.valueOf(line.get("id"));
                    String replaceId = id;
                    for (Map<String, Object> current : activity.loadLines()) {
                        if (!Intrinsics.areEqual(current.get("id"), replaceId)) {
                            next.put(new JSONObject(current));
                        }
                    }
                    JSONObject clean = new JSONObject();
                    // Only these seven keys are kept; other keys are dropped, null or absent
                    // values become "", and others are stringified, so port 1080 is stored as
                    // "1080".
                    for (String key : ArraysKt.asList(new String[]{"id", "name", "type", "host", "port", "username", "password"})) {
                        Object value = line.get(key);
                        String string = value != null ? value.toString() : null;
                        clean.put(key, string == null ? "" : string);
                    }
                    next.put(clean);
                    // apply() writes asynchronously; the new array string replaces the previous
                    // value whole.
                    activity.getSharedPreferences(activity.linesPrefsName, Context.MODE_PRIVATE).edit().putString(activity.linesKey, next.toString()).apply();
                    MangoVpnService.log.post("线路已保存到本机");
                    callback.d(null);
                    return;
                }
                case "deleteLine" -> {
                    // A null id counts as empty; a blank id skips the rewrite but still replies
                    // with callback.d(null), and an unknown id rewrites the same list unchanged.
                    String id = (String) call.A("id");
                    if (id == null) {
                        id = "";
                    }
                    String deleteId = id;
                    if (!StringsKt.isBlank(deleteId)) {
                        JSONArray remaining = new JSONArray();
                        for (Map<String, Object> current : activity.loadLines()) {
                            if (!Intrinsics.areEqual(current.get("id"), deleteId)) {
                                remaining.put(new JSONObject(current));
                            }
                        }
                        activity.getSharedPreferences(activity.linesPrefsName, Context.MODE_PRIVATE).edit().putString(activity.linesKey, remaining.toString()).apply();
                        MangoVpnService.log.post("已删除一条本地线路");
                    }
                    callback.d(null);
                    return;
                }
                case "requestPermission" -> {
                    // VpnService.prepare returns null when this app already holds VPN consent, so
                    // the reply is true at once.
                    Intent prepare = VpnService.prepare(activity);
                    if (prepare == null) {
                        callback.d(true);
                    } else {
                        // The callback is stored on the activity and not answered here; the
                        // consent screen is launched with request code 401.
                        activity.pendingCallback = callback;
                        activity.startActivityForResult(prepare, 401);
                    }
                    return;
                }
                case "start" -> {
                    String proxyUrl = (String) call.A("proxyUrl");
                    if (proxyUrl == null) {
                        proxyUrl = "";
                    }
                    // A blank proxy address is rejected before any service intent is built.
                    if (StringsKt.isBlank(proxyUrl)) {
                        callback.a("invalid_proxy", "代理地址不能为空", null);
                        return;
                    }
                    Intent startIntent = new Intent(activity, MangoVpnService.class);
                    startIntent.setAction("com.nornevia.accelerator.START");
                    startIntent.putExtra("proxyUrl", proxyUrl);
                    try {
                        // From Android O a service started this way must promote itself to the
                        // foreground promptly, so the foreground variant is used there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(startIntent);
                        } else {
                            activity.startService(startIntent);
                        }
                        callback.d(null);
                    } catch (RuntimeException exception) {
                        MangoVpnService.log.failRequest("");
                        callback.a("start_failed", "系统未能启动加速组件，请检查授权后重试", null);
                    }
                    return;
                }
                case "stop" -> {
                    // Stopping sends the STOP action through plain startService on every SDK
                    // level.
                    activity.startService(new Intent(activity, MangoVpnService.class).setAction("com.nornevia.accelerator.STOP"));
                    callback.d(null);
                    return;
                }
                case "getStatus" -> {
                    // protocol is the constant "1"; workerAlive is the running flag rendered as
                    // "true" or "false".
                    Pair[] entries = new Pair[]{
                            new Pair("protocol", "1"),
                            new Pair("state", MangoVpnService.state),
                            new Pair("lastError", MangoVpnService.errorMessage),
                            new Pair("requestId", MangoVpnService.currentRequestId),
                            new Pair("workerAlive", String.valueOf(MangoVpnService.running.get()))};
                    // A HashMap, so key order in the reply is unspecified.
                    Map<Object, Object> status = new HashMap<>(5);
                    for (Pair entry : entries) {
                        status.put(entry.getFirst(), entry.getSecond());
                    }
                    callback.d(status);
                    return;
                }
                default -> callback.b();
            }
            break;
            default:
            // Update commands, used for every mode other than 0.
            switch ((String) call.d) {
                case "installApk" -> {
                    String apkPath = (String) call.A("path");
                    if (apkPath == null) {
                        apkPath = "";
                    }
                    String apkVersion = (String) call.A("version");
                    if (apkVersion == null) {
                        apkVersion = "";
                    }
                    String version = apkVersion;
                    File apk = activity.resolveApkFile(apkPath);
                    // Null path or version become empty first; a path that resolves to nothing, is
                    // not a regular file, or comes with a blank version is refused.
                    if (apk == null || !apk.isFile() || StringsKt.isBlank(version)) {
                        callback.a("invalid_update", "更新安装包不存在或路径无效", null);
                        return;
                    }
                    Object compatibilityError;
                    try {
                        // API 28 and later ask for signing certificates, older levels for the
                        // legacy signatures; a file that cannot be parsed yields null.
                        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                        if (archive == null) {
                            compatibilityError = "无法读取更新安装包，请重新下载。";
                        } else {
                            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                            // The archive must carry this app's package name, a versionName equal
                            // to the requested version, and a strictly higher version code:
                            // installed 12 with archive 12 fails, archive 13 passes.
                            if (!Intrinsics.areEqual(archive.packageName, activity.getPackageName()) || !Intrinsics.areEqual(archive.versionName, version) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : (long) archive.versionCode) <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : (long) installed.versionCode)) {
                                compatibilityError = "更新安装包的应用或版本不匹配，请到官网下载。";
                            } else {
                                Signature[] currentSigners = MainActivity.getSignatures(installed);
                                Signature[] archiveSigners = MainActivity.getSignatures(archive);
                                // Exactly one signer is required on each side; none or several
                                // stop the check.
                                if (currentSigners.length != 1 || archiveSigners.length != 1) {
                                    compatibilityError = "无法核对更新签名，请到官网下载。";
                                } else {
                                    // On API 28 and later any certificate in the archive's signing
                                    // history is accepted, so an APK signed with a rotated key
                                    // whose lineage contains the current certificate still passes.
                                    Signature[] accepted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && archive.signingInfo != null && archive.signingInfo.getSigningCertificateHistory() != null ? archive.signingInfo.getSigningCertificateHistory() : archiveSigners;
                                    boolean matched = false;
                                    for (Signature signature : accepted) {
                                        if (Intrinsics.areEqual(signature, ArraysKt.first(currentSigners))) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    // null here means every check passed.
                                    compatibilityError = matched ? null : "此安装包不适合当前版本，请到官网下载匹配的兼容包；不要卸载或清空数据。";
                                }
                            }
                        }
                    } catch (Throwable thrown) {
                        // Any throwable lands in the same variable and is mapped to a generic
                        // message below.
                        compatibilityError = thrown;
                    }
                    // A failed check is reported with a generic message instead of the exception.
                    String message = (String) (compatibilityError instanceof Throwable ? "无法核对更新兼容性，请重新下载或到官网下载。" : compatibilityError);
                    // A null message lets the install go ahead.
                    if (message != null) {
                        callback.a("incompatible_update", message, null);
                        return;
                    }
                    // Path and version are recorded on the activity before both outcomes below,
                    // including the settings detour where no install starts yet.
                    activity.pendingApkPath = apk.getAbsolutePath();
                    activity.pendingVersion = version;
                    // From Android O the app needs the per-app unknown-sources permission; without
                    // it the settings page for this package opens and the reply is
                    // permission_requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                        callback.d("permission_requested");
                        return;
                    }
                    activity.installApk(apk, version);
                    callback.d("installer_opened");
                    return;
                }
                case "consumeCompletedUpdate" -> {
                    SharedPreferences prefs = activity.getSharedPreferences(activity.updateStatePrefsName, Context.MODE_PRIVATE);
                    String expected = prefs.getString(activity.pendingUpdateVersionKey, null);
                    // A missing stored version counts as empty and surrounding spaces are trimmed,
                    // so " 2.1 " is compared as "2.1".
                    String version = StringsKt.trim(expected != null ? expected : "").toString();
                    String installed = "";
                    // The installed version is only looked up for a non-empty expectation; on a
                    // match the key is removed and that version is returned.
                    if (version.length() != 0 && (installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName) != null && installed.equals(version)) {
                        prefs.edit().remove(activity.pendingUpdateVersionKey).apply();
                    } else {
                        // No match keeps the stored key and replies null: expected "2.1" with
                        // "2.0" installed stays pending.
                        installed = null;
                    }
                    callback.d(installed);
                    return;
                }
                case "getUpdateCompatibility" -> {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    Signature[] signers = MainActivity.getSignatures(packageInfo);
                    // Only a single signer gives a digest; otherwise update_signer_unavailable is
                    // returned.
                    if (signers.length != 1) {
                        callback.a("update_signer_unavailable", "无法核对应用签名", null);
                        return;
                    }
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(ArraysKt.first(signers).toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest) {
                        // Masking with 0xff makes each byte unsigned, so -1 prints as "ff" and the
                        // 32-byte digest gives 64 lowercase hex characters.
                        hex.append(String.format("%02x", b & 0xff));
                    }
                    Pair[] entries = new Pair[]{
                            new Pair("sdkInt", Build.VERSION.SDK_INT),
                            new Pair("certificateSha256", hex.toString())};
                    // Insertion order is kept: sdkInt as an integer, then certificateSha256.
                    Map<Object, Object> compatibility = new LinkedHashMap<>(2);
                    for (Pair entry : entries) {
                        compatibility.put(entry.getFirst(), entry.getSecond());
                    }
                    callback.d(compatibility);
                    return;
                }
                case "getUpdateDirectory" -> {
                    File directory = new File(activity.getCacheDir(), "updates");
                    // The updates folder under the cache directory is created on demand, and its
                    // path is returned whether or not it existed.
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    callback.d(directory.getAbsolutePath());
                    return;
                }
                default -> callback.b();
            }
        }
    }
}
