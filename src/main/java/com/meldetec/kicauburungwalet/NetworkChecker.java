/*
 * Scans the device's network interfaces and answers true at the first one that is up and not
 * loopback.
 */
package com.meldetec.kicauburungwalet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether this device has a network: some interface other than loopback is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections
                    .list(NetworkInterface.getNetworkInterfaces())) {
                // Being up does not show that the internet is reachable. Any active non-loopback
                // interface counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read, so there is no network to use.
        }
        // Reached when every interface is down or loopback, or when reading them failed.
        return false;
    }
}
