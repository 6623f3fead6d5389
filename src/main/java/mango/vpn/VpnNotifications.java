/*
 * Creates a low-importance notification channel with the fixed id mango_vpn, built anew on every
 * call.
 */
package mango.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class VpnNotifications {
    public static NotificationChannel createChannel() {
        return new NotificationChannel("mango_vpn", "芒果加速器", NotificationManager.IMPORTANCE_LOW);
    }

    public static void prepare() {}
}
