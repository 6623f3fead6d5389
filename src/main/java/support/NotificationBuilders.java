/*
 * Supplies builders bound to the VPN's notification channel, calling
 * VpnNotifications.createChannel on each call to obtain the channel id.
 */
package support;

import android.app.Notification;
import android.content.Context;

import mango.vpn.VpnNotifications;

/**
 * Static helper only; the private constructor prevents instances.
 */
public final class NotificationBuilders {
    private NotificationBuilders() {
    }

    /** A builder for notifications on the VPN's channel (Android 8 and later). */
    public static Notification.Builder forChannel(Context context) {
        return new Notification.Builder(context, VpnNotifications.createChannel().getId());
    }
}
