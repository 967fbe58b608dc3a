/*
 * Builds MAC address strings in upper-case colon form: either a random one under a fixed
 * three-byte prefix, or one for each network interface of the device that has a real six-byte
 * address. Both methods are stateless.
 */
package com.solrorio.tuner.util;

import android.content.Context;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * MAC addresses for portal (MAG/Stalker) logins: the device's own, or a random one.
 */
public final class MacAddressUtil {

    /** Portals expect the MAG set-top box prefix. */
    private static final String MAG_PREFIX = "00:1A:79";

    private MacAddressUtil() {
    }

    /** A random address under the MAG prefix, e.g. "00:1A:79:3C:0F:A2". */
    public static String generateRandomMac() {
        // Each call draws three random bytes; nextInt(256) gives 0 to 255, each printed as two hex
        // digits.
        SecureRandom random = new SecureRandom();
        StringBuilder mac = new StringBuilder(MAG_PREFIX);
        for (int i = 0; i < 3; i++) {
            mac.append(String.format(Locale.ROOT, ":%02X", random.nextInt(256)));
        }
        return mac.toString();
    }

    /** The hardware addresses of the device's network interfaces, "AA:BB:CC:DD:EE:FF" each. */
    public static String[] getDeviceMacAddresses(Context context) {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardware = networkInterface.getHardwareAddress();
                // Interfaces with no hardware address, such as loopback, or with a length other
                // than six bytes are skipped.
                if (hardware == null || hardware.length != 6) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : hardware) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    // Masking makes the byte unsigned, so a byte of -94 prints as "A2" and not as
                    // a sign-extended value.
                    mac.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
                }
                if (!"00:00:00:00:00:00".equals(mac.toString())) {
                    addresses.add(mac.toString());
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing interface list, ends the scan and returns the
            // addresses gathered so far, possibly none.
            e.printStackTrace();
        }
        return addresses.toArray(new String[0]);
    }
}
