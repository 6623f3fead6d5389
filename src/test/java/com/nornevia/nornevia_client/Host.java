/*
 * Test harness shared by the Robolectric tests. It builds MainActivity, passes method-channel
 * calls to activity.invokeMethod with a Reply that records which callback fired, and hands
 * companion intents to the activity as new intents. It then plays Android by answering pending
 * consent screens and running the service for each started-service intent. The service controller
 * is created lazily and kept, so later starts reach the same MangoVpnService with rising start
 * ids. await polls the static MangoVpnService.state that the core thread writes.
 */
package com.nornevia.nornevia_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Plays the hosts under Robolectric: the Flutter UI's channel calls, the companion's intents, and Android. */
final class Host {
    static final String VPN = "com.nornevia.accelerator/vpn";
    static final String UPDATE = "com.nornevia.accelerator/update";

    /**
     * setup() takes the activity through create, start and resume, so it can receive calls and
     * activity results at once.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * Stays null until the first started-service intent is delivered; VpnTest relies on that to
     * show that no service ran.
     */
    ServiceController<MangoVpnService> service;
    /**
     * Incremented per delivered intent, so startCommand sees ids 1, 2, 3 in order.
     */
    private int startId;

    /** One reply: "ok", "error" or "not implemented", with its value or code and message. */
    static final class Reply implements l1.k {
        /**
         * kind stays null until one of the callbacks runs, so a reply still pending has no value
         * or code.
         */
        String kind;
        Object value;
        String code;
        String message;

        @Override
        public void d(Object value) {
            kind = "ok";
            this.value = value;
        }

        @Override
        public void a(String code, String message, Object details) {
            kind = "error";
            this.code = code;
            this.message = message;
        }

        @Override
        public void b() {
            kind = "not implemented";
        }

        @Override
        public String toString() {
            return kind.equals("error") ? "error " + code + ": " + message : kind.equals("ok") ? "ok " + value : kind;
        }
    }

    /** Call arguments as Flutter's codec hands them over: a JSON object as a map, nested objects too. */
    static Map<String, Object> args(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // Nested objects are converted recursively through their JSON text and JSONObject.NULL
            // becomes Java null, so {a:{b:1}} yields a map whose a entry is a map holding b mapped
            // to 1. Arrays and numbers are left as org.json gives them.
            map.put(key, value instanceof JSONObject ? args(value.toString()) : value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // The activity may answer later, for example after a consent screen, so callers read the
        // reply only once android() has run.
        activity.invokeMethod(channel, new o0.e0_2(method, arguments), reply);
        return reply;
    }

    void companion(Intent intent) {
        // Delivers the intent to the already running activity as a new intent, the way a companion
        // launch would arrive.
        controller.newIntent(intent);
    }

    /** Android's part: answers each consent screen, then delivers each started service intent. */
    void android(boolean consent) {
        ShadowActivity.IntentForResult screen;
        while ((screen = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (consent) {
                // Makes prepare() report consent as held before the result is delivered, so code
                // that checks again after RESULT_OK finds it granted.
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(activity).receiveResult(screen.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        Intent started;
        // Drained after the consent answers, so services started as a result of those answers are
        // delivered in the same pass, in order.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MangoVpnService.class).create();
            }
            // Every intent goes to the same service instance, with flags 0 and the next start id.
            service.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Waits up to five seconds for the service's core thread to reach a state. */
    static boolean await(String state) throws InterruptedException {
        return await(() -> state.equals(MangoVpnService.state));
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds in all. The final check decides, so a
        // condition met during the last sleep still counts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
