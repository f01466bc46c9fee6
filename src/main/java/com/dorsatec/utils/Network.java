/*
 * Static helpers for the local host's identity: a cached short host name, a cached canonical host
 * name, the local address, and the MAC addresses of every interface that reports one.
 */
package com.dorsatec.utils;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Network {

    private final static Logger log = LoggerFactory.getLogger(Network.class);

    private static String hostname;

    public static String hostname() {

        // The first result, whether a real name or the fallback, is kept, so a later change of
        // host name is not seen.
        if (hostname != null) return hostname;

        try {
            hostname = Inet4Address.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // A failed lookup falls back to "localhost", and that value is cached as well.
            hostname = "localhost";
            log.warn("Error getting hostname", e);
        }
        return hostname;
    }

    /**
     * Returns MAC strings in interface enumeration order as lowercase, colon-separated hex.
     * Interfaces without a hardware address are skipped, and any exception yields an empty list.
     */
    public static List<String> mac(){

        try {

            List<String> list = new ArrayList<>();

            for(NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                byte[] mac = network.getHardwareAddress();

                if (mac == null) continue;

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    // %02X prints a byte as unsigned, so byte -1 becomes "FF", lowered to "ff"; a
                    // colon follows every byte except the last, as in "00:1a:ff".
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : "").toLowerCase());
                }

                list.add(sb.toString());
            }

            return list;

    } catch (Exception e) {
        return Collections.emptyList();
        }
    }

    private static String canonicalHostname;

    /**
     * Unlike hostname, a failed lookup here throws IllegalStateException and caches nothing; only
     * a successful result is kept.
     */
    public static String canonicalHostname() {

        if (canonicalHostname != null) return canonicalHostname;

        try {
            canonicalHostname = Inet4Address.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        return canonicalHostname;
    }

    /**
     * Not cached, so each call resolves the local host again; a failure throws
     * IllegalStateException.
     */
    public static String ip() {
        try {
            return  Inet4Address.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
