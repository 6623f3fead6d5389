/*
 * Runs the VPN as a foreground service driven by START and STOP intents from MainActivity. State
 * is shared statically: the running flag admits only one session at a time, while state,
 * errorMessage and currentRequestId describe the current session to other code. A START that
 * passes its checks claims running, enters the foreground and hands the proxy URL to
 * VpnCoreRunnable on a new thread. stopVpn tears down the core and the tun descriptor under lock
 * and is reached from STOP, revocation and destruction.
 */
package com.nornevia.nornevia_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.github.shadowsocks.bg.Tun2proxy;

import core.VpnCoreRunnable;

import events.ServiceEvents;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import support.NotificationBuilders;

import mango.vpn.VpnNotifications;

public final class MangoVpnService extends VpnService {
    public static final ServiceEvents log = new ServiceEvents(21);
    /**
     * Set by compareAndSet when a session starts and cleared by stopServiceSafely or a failed
     * foreground start; stopVpn itself never clears it.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * This code sets idle, connecting, stopping and error; volatile so readers on other threads
     * see updates.
     */
    public static volatile String state = "idle";
    public static volatile String errorMessage = "";
    public static volatile String currentRequestId = "";
    public static final ArrayDeque logBuffer = new ArrayDeque();
    public ParcelFileDescriptor tunInterface;
    public volatile boolean stopping;
    /**
     * Serialises stopping the core with closing tunInterface.
     */
    public final Object lock = new Object();

    /**
     * Removes the notification, stops the service only if startId is its latest start, and always
     * releases running so a new START can be accepted.
     */
    public static void stopServiceSafely(MangoVpnService service, int startId) {
        try {
            service.stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable th) {
            // Best effort: the service may no longer be in the foreground.
        }
        service.stopSelfResult(startId);
        running.set(false);
    }

    @Override
    public final void onDestroy() {
        stopVpn(false);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // When the system revokes the VPN, the VPN and the service are both stopped.
        stopVpn(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.nornevia.accelerator.STOP")) {
            stopVpn(true);
            return START_NOT_STICKY;
        }
        // Any intent other than START or STOP, including a null intent, stops the service.
        if (!Intrinsics.areEqual(intent == null ? null : intent.getAction(), "com.nornevia.accelerator.START")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String proxyUrl = intent.getStringExtra("proxyUrl");
        proxyUrl = proxyUrl == null ? null : StringsKt.trim(proxyUrl).toString();
        if (proxyUrl == null) {
            proxyUrl = "";
        }

        // Input made only of whitespace trims to empty, so it fails here too.
        if (proxyUrl.length() == 0) {
            String failedRequestId = intent.getStringExtra("requestId");
            log.failRequest(failedRequestId != null ? failedRequestId : "");
            stopSelf();
            return START_NOT_STICKY;
        }
        String requestIdExtra = intent.getStringExtra("requestId");
        String requestId = requestIdExtra == null ? "" : requestIdExtra;
        // A START while a session is running fails for its own request id and leaves the current
        // session untouched.
        if (!running.compareAndSet(false, true)) {
            log.failRequest(requestId, "上一条连接尚未停止，请稍后重试");
            return START_NOT_STICKY;
        }
        this.stopping = false;

        // Only well-formed request ids are reused; anything else gets a fresh id.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9-]{1,64}");
        Matcher matcher = pattern.matcher(requestId);
        String acceptedId = requestId;
        if (!matcher.matches()) {
            acceptedId = null;
        }
        // Example: abc-123 is kept, while an empty id or one containing an underscore gets a
        // random UUID.
        acceptedId = acceptedId == null ? UUID.randomUUID().toString() : acceptedId;

        currentRequestId = acceptedId;
        state = "connecting";
        errorMessage = "";
        log.post("正在建立加速连接");
        try {
            // The core thread starts only after startForeground succeeds; on failure the running
            // claim is released and state becomes error.
            startForeground(7001, buildNotification());
        } catch (Throwable failed) {
            state = "error";
            errorMessage = "系统未能创建加速通知，请检查系统授权后重试";
            log.post(errorMessage);
            running.set(false);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        // The core work runs on its own thread, so onStartCommand returns at once.
        Thread coreThread = new Thread(new VpnCoreRunnable(this, proxyUrl, startId));
        coreThread.setName("LimeVpnCore");
        coreThread.start();
        return START_NOT_STICKY;
    }

    public final Notification buildNotification() {
        // On API 26+ the channel must exist before a notification can use it; creating an existing
        // channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = this.getSystemService(NotificationManager.class);
            VpnNotifications.prepare();
            manager.createNotificationChannel(VpnNotifications.createChannel());
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationBuilders.forChannel(this) : new Notification.Builder(this))
                .setContentTitle("青柠加速器正在运行")
                .setContentText("正在通过已选线路转发网络流量")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setOngoing(true)
                .build();
    }

    public final void stopVpn(boolean stopService) {
        // Set first so other threads see the stop request before teardown begins.
        this.stopping = true;

        if (running.get()) {
            state = "stopping";
        }

        synchronized (this.lock) {
            // The core is asked to stop only while a session is marked running.
            if (running.get()) {
                try {
                    Tun2proxy.INSTANCE.stop();
                } catch (Throwable th) {
                    // Best effort: the core may already have stopped.
                }
            }
            try {
                ParcelFileDescriptor descriptor = this.tunInterface;
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Throwable th) {
                // Best effort: closing an already closed interface is harmless.
            }
            this.tunInterface = null;
        }

        // While a session is still marked running, state stays stopping; an error state is kept so
        // its message is not overwritten.
        if (!running.get()) {
            if (!Intrinsics.areEqual(state, "error")) {
                state = "idle";
            }
        }

        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable th) {
            // Best effort: the service may no longer be in the foreground.
        }
        // onDestroy passes false because the service is already being destroyed.
        if (stopService) {
            stopSelf();
        }
    }
}
