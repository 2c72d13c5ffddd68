/*
 * Finds the device's address on its local network by walking the network interfaces in the order
 * the system lists them. It returns the first IPv4 address that is not loopback.
 */
package com.galvano.android.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceUtilsManager {

    private static final DeviceUtilsManager instance = new DeviceUtilsManager();

    public static DeviceUtilsManager getInstance() {
        return instance;
    }

    /**
     * The device's first non-loopback IPv4 address, or an empty text when it has none.
     */
    public String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 and loopback addresses are passed over, so a device with only those
                    // gets the empty text.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.d("getLocalIpAddress %s", e.getMessage());
        }
        return "";
    }
}
