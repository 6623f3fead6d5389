/*
 * Runs once per start on its own thread. Under service.lock it checks that no stop is under way,
 * builds the tunnel and publishes it in service.tunInterface. Outside the lock it then blocks in
 * Tun2proxy.run on the tunnel's descriptor. When that returns, or the tunnel could not be built,
 * it records an error unless a stop was requested, closes and clears the shared interface under
 * the same lock, and stops the service for its own startId. Status and messages go to
 * MangoVpnService's static fields and log.
 */
package core;

import android.os.ParcelFileDescriptor;

import com.github.shadowsocks.bg.Tun2proxy;
import com.nornevia.nornevia_client.MangoVpnService;

import java.io.IOException;

/** The core thread: builds the TUN interface, then runs tun2proxy on it until it is stopped. */
public final class VpnCoreRunnable implements Runnable {
    /**
     * Given to the builder and, cast to char, to the core, so the interface and the core agree on
     * one packet size.
     */
    public static final int MTU = 1500;
    public final MangoVpnService service;
    public final String proxyUrl;
    public final int startId;

    public VpnCoreRunnable(MangoVpnService service, String proxyUrl, int startId) {
        this.service = service;
        this.proxyUrl = proxyUrl;
        this.startId = startId;
    }

    @Override
    public final void run() {
        ParcelFileDescriptor tun = null;
        // Checking stopping and storing tunInterface under one lock means no other holder of
        // service.lock can run between the two.
        synchronized (service.lock) {
            if (!service.stopping) {
                try {
                    // All traffic but this app's own (the proxy connection) goes into the tunnel; tun2proxy
                    // answers the DNS server's queries itself.
                    tun = service.new Builder()
                            .addAddress("10.0.0.2", 32)
                            .addRoute("0.0.0.0", 0)
                            .addDnsServer("10.0.0.1")
                            .setMtu(MTU)
                            .setSession("MangoVpn")
                            .addDisallowedApplication(service.getPackageName())
                            .establish();
                } catch (Exception e) {
                    MangoVpnService.log.post("无法创建虚拟网卡：" + e);
                }
                // Stored even when establish failed, in which case tunInterface stays null and the
                // error path below runs.
                service.tunInterface = tun;
            }
        }
        if (tun != null) {
            MangoVpnService.state = "connected";
            MangoVpnService.log.post("加速连接已建立");
            // Runs outside the lock, so a stopper can take service.lock while the core blocks
            // here.
            int code = Tun2proxy.INSTANCE.run(proxyUrl, tun.getFd(), false, (char) MTU, 0, 0);
            if (code != 0) {
                MangoVpnService.log.post("加速核心退出，代码 " + code);
            }
        }
        // Reached both when the tunnel failed and when the core returned. Without a stop request
        // either case is an error, and the message tells them apart by whether tun was built.
        if (!service.stopping) {
            MangoVpnService.state = "error";
            MangoVpnService.errorMessage = tun == null ? "无法创建虚拟网卡，请检查 VPN 授权后重试" : "加速核心已停止，请检查代理地址后重试";
            MangoVpnService.log.post(MangoVpnService.errorMessage);
        }
        // Closes whatever interface is stored now rather than the local tun, then clears the field
        // so nothing keeps a closed descriptor.
        synchronized (service.lock) {
            try {
                if (service.tunInterface != null) {
                    service.tunInterface.close();
                }
            } catch (IOException ignored) {
                // Closing an already closed interface is harmless.
            }
            service.tunInterface = null;
        }
        MangoVpnService.stopServiceSafely(service, startId);
        // The state is settled after stopping the service. A stop that already produced an error
        // keeps error, and any other requested stop ends idle.
        if (service.stopping && !"error".equals(MangoVpnService.state)) {
            MangoVpnService.state = "idle";
        }
    }
}
