// Stand-in for tun2proxy's JNI object, whose native core forwards the TUN's traffic through the proxy.
// This one forwards nothing: run blocks until stop(), or returns an error code at once for a proxy URL
// that is not scheme://host:port with scheme socks4, socks5 or http.
package com.github.shadowsocks.bg;

import java.util.regex.Pattern;

public final class Tun2proxy {
    public static final Tun2proxy INSTANCE = new Tun2proxy();
    private static final Pattern PROXY_URL = Pattern.compile("(socks4|socks5|http)://([^@/]+@)?[^:/@]+:\\d{1,5}/?");
    private boolean stopRequested;

    private Tun2proxy() {
    }

    public synchronized int run(String proxyUrl, int tunFd, boolean closeFdOnDrop, char tunMtu, int verbosity, int dnsStrategy) {
        if (!PROXY_URL.matcher(proxyUrl).matches()) {
            return -1;
        }
        try {
            while (!stopRequested) {
                wait();
            }
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            stopRequested = false;
        }
    }

    public synchronized int stop() {
        stopRequested = true;
        notifyAll();
        return 0;
    }
}
