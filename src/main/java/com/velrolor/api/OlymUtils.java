/*
 * Two stateless helpers. One hashes a string with SHA-256 into 64 lower-case hex characters, which
 * serve as the password a key is kept under. The other checks whether any network interface
 * carries the address part of a VIP written as a.b.c.d/n, and only logs the outcome.
 */
package com.velrolor.api;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class OlymUtils {
    private static final String TAG = "OlymUtils";

    /** The device password kept for an account: SHA-256 of s, in lower-case hex. */
    public static String getSecurityPassword(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so each of the 32 digest bytes gives exactly two
                // characters; for example, byte 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected to run; it is rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /** Logs whether a network interface of this device holds the virtual IP (a.b.c.d/n). */
    public static void vipCheck(String vip) {
        if (vip == null) {
            OlymLog.i(TAG, "vipCheck: no vip");
            return;
        }
        String ip = vip.split("/")[0];
        try {
            InetAddress address = InetAddress.getByName(ip);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The match relies on InetAddress equality, which compares addresses, not names.
                if (Collections.list(ni.getInetAddresses()).contains(address)) {
                    OlymLog.i(TAG, "vipCheck: " + ip + " is on " + ni.getName());
                    return;
                }
            }
            OlymLog.i(TAG, "vipCheck: no interface holds " + ip);
        } catch (Exception e) {
            OlymLog.i(TAG, "vipCheck failed: " + e);
        }
    }
}
