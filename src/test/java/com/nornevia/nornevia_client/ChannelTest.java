/*
 * Robolectric tests that send method-channel calls through a fresh Host, and so a fresh
 * MainActivity, per test. They check the replies, the saved-line store in SharedPreferences and
 * the messages left in the service log.
 */
package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private final Host host = new Host();

    @Test
    public void savedLinesAreReplacedByIdDeletedAndLoaded() throws Exception {
        host.call(Host.VPN, "saveLine", Host.args("{line:{id:'a',name:'A',port:1080,extra:'x'}}"));
        host.call(Host.VPN, "saveLine", Host.args("{line:{id:'b',name:'B'}}"));
        // Saving under an existing id replaces the earlier record instead of merging with it, so
        // the port given in the first save comes back empty.
        host.call(Host.VPN, "saveLine", Host.args("{line:{id:'a',name:'A2',host:'127.0.0.1'}}"));
        // Deleting b leaves only the replaced line a.
        host.call(Host.VPN, "deleteLine", Host.args("{id:'b'}"));

        List<?> lines = (List<?>) host.call(Host.VPN, "loadLines", null).value;
        assertEquals(1, lines.size());
        Map<?, ?> line = (Map<?, ?>) lines.get(0);
        // Each loaded line has a fixed set of seven keys, and any key not supplied is filled with
        // an empty string, as the port check shows.
        assertEquals(7, line.size());
        assertEquals("A2", line.get("name"));
        assertEquals("127.0.0.1", line.get("host"));
        assertEquals("", line.get("port"));
    }

    @Test
    public void lineWithoutIdIsRefused() throws Exception {
        assertEquals("invalid_line", host.call(Host.VPN, "saveLine", Host.args("{line:{name:'A'}}")).code);
    }

    @Test
    public void unreadableStoredLinesAreSkippedAndLogged() {
        // Puts text that is not valid JSON under the key that loadLines reads, so loading must
        // recover rather than fail.
        host.activity.getSharedPreferences("mango_saved_lines", 0).edit().putString("lines", "{broken").commit();
        // The broken record gives an empty list and a log message, not an error reply.
        assertEquals(List.of(), host.call(Host.VPN, "loadLines", null).value);
        assertTrue(MangoVpnService.logBuffer.contains("本地线路记录无法读取，已跳过异常数据"));
    }

    @Test
    public void statusReportsTheService() {
        Map<?, ?> status = (Map<?, ?>) host.call(Host.VPN, "getStatus", null).value;
        assertEquals("1", status.get("protocol"));
        assertEquals(MangoVpnService.state, status.get("state"));
        assertEquals(String.valueOf(MangoVpnService.running.get()), status.get("workerAlive"));
        // The map has five keys in all; VpnTest reads the other two, requestId and lastError.
        assertEquals(5, status.size());
    }

    @Test
    public void updateDirectoryIsCreatedInTheCache() {
        String path = (String) host.call(Host.UPDATE, "getUpdateDirectory", null).value;
        assertEquals(new File(host.activity.getCacheDir(), "updates").getAbsolutePath(), path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Each channel answers only its own methods: installApk belongs to the update channel and
        // getStatus to the vpn channel, so crossing them gives not implemented.
        assertEquals("not implemented", host.call(Host.VPN, "installApk", null).kind);
        assertEquals("not implemented", host.call(Host.UPDATE, "getStatus", null).kind);
    }
}
