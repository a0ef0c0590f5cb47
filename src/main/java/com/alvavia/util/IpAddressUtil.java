/*
 * Provides a hostname check whose patterns come from Messages, and an expansion of an inclusive
 * start-to-end address range into the list of address strings it holds.
 */
package com.alvavia.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import unnamed.Messages;

public abstract class IpAddressUtil {
    public static boolean isValidHostname(String name) {
        boolean valid = true;
        // name must be non-null and non-empty because charAt(0) is read first. A leading
        // non-letter is accepted only when the whole name matches the Messages pattern.
        if (!Character.isLetter(name.charAt(0)) && !name.matches(Messages.get(""))) {
            valid = false;
        }
        if (name.contains(Messages.get(""))) {
            return false;
        }
        return valid;
    }

    public static List<String> listAddressRange(InetAddress startIp, InetAddress endIp) throws UnknownHostException {
        byte[] start = startIp.getAddress();
        byte[] end = endIp.getAddress();
        if (start.length != end.length) {
            throw new IllegalArgumentException(String.format(Messages.get(""), startIp, endIp));
        }
        List<String> addresses = new ArrayList<>();
        boolean inRange = true;
        while (inRange) {
            inRange = false;
            int i = 0;
            while (i < start.length) {
                int b1 = start[i] & 255;
                int b2 = end[i] & 255;
                if (b1 > b2) {
                    break;
                }
                if (b1 == b2 && i != start.length - 1) {
                    i++;
                    continue;
                }
                addresses.add(InetAddress.getByAddress(start).getHostAddress());
                // increment the start address, carrying overflow into the higher bytes
                int len = start.length;
                while (len > 0 && ++start[len - 1] == 0) {
                    len--;
                }
                inRange = true;
                break;
            }
        }
        return addresses;
    }
}
