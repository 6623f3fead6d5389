/*
 * Robolectric tests of the VPN lifecycle: consent, starts from the UI or from the companion's
 * WINDOWS_START intent, stopping, revoking and refused starts. MangoVpnService keeps its status in
 * static fields that outlive a test. So setUp resets them, and stopCore stops any running core and
 * waits for its thread before the next test begins. Starts hand work to the core thread, so tests
 * wait for its states with Host.await instead of checking right away.
 */
package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.github.shadowsocks.bg.Tun2proxy;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * Used by every start except coreThatEndsByItselfLeavesAnError, which swaps in an ftp URL to
     * make the core end on its own.
     */
    private static final String PROXY = "socks5://127.0.0.1:1080";
    private Host host;

    @Before
    public void setUp() {
        // Resets the static fields an earlier test may have left changed; the Host is built only
        // afterwards.
        MangoVpnService.state = "idle";
        MangoVpnService.errorMessage = "";
        MangoVpnService.currentRequestId = "";
        host = new Host();
    }

    @After
    public void stopCore() throws InterruptedException {
        // Stops the core directly so its thread can leave Tun2proxy.run, then waits up to five
        // seconds for running to turn false.
        if (MangoVpnService.running.get()) {
            Tun2proxy.INSTANCE.stop();
        }
        Host.await(() -> !MangoVpnService.running.get());
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) host.call(Host.VPN, "getStatus", null).value;
    }

    private void startFromUi() throws Exception {
        // The start reply itself is not checked; android(true) grants consent and delivers the
        // service intent, and after that the core thread must reach connected.
        host.call(Host.VPN, "start", Host.args("{proxyUrl:'" + PROXY + "'}"));
        host.android(true);
        assertTrue(Host.await("connected"));
    }

    private Intent windowsStart(String requestId) {
        return new Intent("com.nornevia.accelerator.WINDOWS_START").putExtra("proxyUrl", PROXY).putExtra("requestId", requestId);
    }

    @Test
    public void consentAlreadyHeldAnswersTrue() {
        // prepare() returning null means consent is already held, so the call answers true without
        // showing a screen.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, host.call(Host.VPN, "requestPermission", null).value);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void consentScreenAnswerComesBack() {
        Host.Reply reply = host.call(Host.VPN, "requestPermission", null);
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        // 401 is the request code for consent asked by the UI; a companion start uses 402, as a
        // later test shows.
        assertEquals(401, screen.requestCode);
        shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The pending reply is completed only when the activity receives the screen's result, here
        // a refusal.
        assertEquals(false, reply.value);
    }

    @Test
    public void startFromUiConnectsInTheForeground() throws Exception {
        host.call(Host.VPN, "start", Host.args("{proxyUrl:'" + PROXY + "'}"));
        host.android(true);
        // The service is already in the foreground, on the mango_vpn channel, before the core
        // connects.
        assertEquals("mango_vpn", shadowOf(host.service.get()).getLastForegroundNotification().getChannelId());
        assertTrue(Host.await("connected"));
        assertEquals("true", status().get("workerAlive"));
        // A UI start gets a generated id of 36 hex digits and dashes, the shape of a UUID string.
        assertTrue(((String) status().get("requestId")).matches("[0-9a-f-]{36}"));
        assertTrue(MangoVpnService.logBuffer.contains("正在建立加速连接"));
    }

    @Test
    public void stopFromUiEndsTheCore() throws Exception {
        startFromUi();
        host.call(Host.VPN, "stop", null);
        host.android(true);
        // A requested stop ends idle rather than error, and by then the core thread has cleared
        // tunInterface.
        assertTrue(Host.await("idle"));
        assertEquals("false", status().get("workerAlive"));
        assertNull(host.service.get().tunInterface);
    }

    @Test
    public void revokeEndsTheCore() throws Exception {
        startFromUi();
        // Revoking consent from the system side ends the core the same way a stop does.
        host.service.get().onRevoke();
        assertTrue(Host.await("idle"));
        assertNull(host.service.get().tunInterface);
    }

    @Test
    public void companionStartAsksConsentAndKeepsItsRequestId() throws Exception {
        host.companion(windowsStart("win-42"));
        // peek leaves the screen queued so that android(true) can answer it next.
        assertEquals(402, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.android(true);
        assertTrue(Host.await("connected"));
        assertEquals("win-42", status().get("requestId"));
    }

    @Test
    public void companionStartRefusedMarksItsRequestFailed() {
        host.companion(windowsStart("win-43"));
        // Declining the screen fails the companion's request under its own id with a message, and
        // no service is ever created.
        host.android(false);
        assertEquals("error", status().get("state"));
        assertEquals("win-43", status().get("requestId"));
        assertNotEquals("", status().get("lastError"));
        assertNull(host.service);
    }

    @Test
    public void companionStopEndsTheCore() throws Exception {
        // Consent is already held here, so the companion start goes ahead without waiting on a
        // screen.
        ShadowVpnService.setPrepareResult(null);
        host.companion(windowsStart("win-44"));
        host.android(true);
        assertTrue(Host.await("connected"));
        // The stop intent is delivered to the activity like the start, and it reaches the running
        // service through android(true).
        host.companion(new Intent("com.nornevia.accelerator.WINDOWS_STOP"));
        host.android(true);
        assertTrue(Host.await("idle"));
        assertFalse(MangoVpnService.running.get());
    }

    @Test
    public void malformedRequestIdIsReplaced() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // An id with a space and '!' is not kept and is replaced by a generated one.
        host.companion(windowsStart("bad id!"));
        host.android(true);
        assertTrue(((String) status().get("requestId")).matches("[0-9a-f-]{36}"));
    }

    @Test
    public void blankProxyIsRefused() throws Exception {
        // A blank proxy is refused at the channel. A START intent sent straight to the service
        // without a proxy also fails, keeping its request id, and the core never runs.
        assertEquals("invalid_proxy", host.call(Host.VPN, "start", Host.args("{proxyUrl:'  '}")).code);
        host.activity.startService(new Intent(host.activity, MangoVpnService.class)
                .setAction("com.nornevia.accelerator.START").putExtra("requestId", "r-1"));
        host.android(true);
        assertEquals("error", MangoVpnService.state);
        assertEquals("r-1", MangoVpnService.currentRequestId);
        assertFalse(MangoVpnService.running.get());
    }

    @Test
    public void secondStartWhileRunningIsRefused() throws Exception {
        startFromUi();
        ShadowVpnService.setPrepareResult(null);
        // A second start while the first core still runs fails under the new request id with its
        // own message.
        host.companion(windowsStart("win-45"));
        host.android(true);
        assertEquals("win-45", status().get("requestId"));
        assertEquals("error", status().get("state"));
        assertEquals("上一条连接尚未停止，请稍后重试", status().get("lastError"));
    }

    @Test
    public void coreThatEndsByItselfLeavesAnError() throws Exception {
        // With the ftp URL the core ends on its own; since no stop was requested, the core thread
        // records error.
        host.call(Host.VPN, "start", Host.args("{proxyUrl:'ftp://127.0.0.1:21'}"));
        host.android(true);
        assertTrue(Host.await("error"));
        // Waits for the thread to finish its cleanup before workerAlive is read.
        Host.await(() -> !MangoVpnService.running.get());
        assertEquals("false", status().get("workerAlive"));
        assertNotEquals("", status().get("lastError"));
    }
}
