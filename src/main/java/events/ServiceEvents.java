/*
 * Appends service messages to the shared bounded MangoVpnService.logBuffer and to logcat, and
 * marks failed start requests in the service's static status fields.
 */
package events;

import android.util.Log;

import com.nornevia.nornevia_client.MangoVpnService;

import java.util.ArrayDeque;

/** Service messages: the newest ones are kept in MangoVpnService.logBuffer and written to logcat. */
public final class ServiceEvents {
    public final int capacity;

    public ServiceEvents(int capacity) {
        this.capacity = capacity;
    }

    public final void post(String message) {
        ArrayDeque buffer = MangoVpnService.logBuffer;
        synchronized (buffer) {
            buffer.addLast(message);
            // Drops the oldest messages until at most capacity remain; with capacity 3, a fourth
            // post removes the first. capacity must be zero or more, because below zero the loop
            // empties the deque and removeFirst then throws.
            while (buffer.size() > this.capacity) {
                buffer.removeFirst();
            }
        }
        Log.i("MangoVpnService", message);
    }

    public final void failRequest(String requestId) {
        failRequest(requestId, "加速连接未能启动，请检查 VPN 授权后重试");
    }

    public final void failRequest(String requestId, String message) {
        // Recording the request id with the error lets a status reader tie the failure to that
        // request.
        MangoVpnService.currentRequestId = requestId;
        MangoVpnService.errorMessage = message;
        MangoVpnService.state = "error";
        post(message);
    }
}
