/*
 * Drives the app from a script file and prints what happens instead of asserting anything. Each
 * line that is neither blank nor a # comment is echoed, run against one shared Host, and followed
 * by a printout of the vpn status. Channel calls and companion intents are followed by
 * host.android(true), so consent screens are granted and started services receive their intents
 * before the status is read.
 */
package com.nornevia.nornevia_client;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity and sends the channel calls and intents of the file named by -Dexample,
 * one a line: "CHANNEL METHOD [JSON arguments]", "intent ACTION [key=value ...]" or "await STATE".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example")))) {
            // Splitting into at most three parts keeps the JSON or the extra list whole as
            // parts[2], spaces included; "intent ACTION a=1 b=2" gives intent, ACTION and "a=1
            // b=2".
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("intent")) {
                Intent intent = new Intent(parts[1]);
                for (String extra : parts.length > 2 ? parts[2].split("\\s+") : new String[0]) {
                    // Each extra is split at its first '=', so a value may itself contain '='.
                    // Every extra must contain one, otherwise indexOf gives -1 and substring
                    // throws.
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
                host.companion(intent);
            } else if (parts[0].equals("await")) {
                // Only reports whether the state was reached within about five seconds; a timeout
                // does not stop the script.
                System.out.println(Host.await(parts[1]) ? "reached " + parts[1] : "timed out waiting for " + parts[1]);
            } else {
                Map<String, Object> arguments = parts.length > 2 ? Host.args(parts[2]) : null;
                Host.Reply reply = host.call(parts[0], parts[1], arguments);
                // A reply may be completed only after a consent screen is answered, so Android is
                // played before the reply is printed.
                host.android(true);
                System.out.println(reply);
            }
            // Runs again for intent and await lines; after a call it finds nothing left, since it
            // only drains what is pending.
            host.android(true);
            System.out.println("  status " + host.call(Host.VPN, "getStatus", null).value);
        }
    }
}
