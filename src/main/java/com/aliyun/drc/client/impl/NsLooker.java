/*
 * Turns one cluster manager URL into one URL per address its host resolves to, keeping protocol,
 * port and path. The single instance holds no state. A bad URL throws MalformedURLException and a
 * failed lookup UnknownHostException, both to the caller.
 */
package com.aliyun.drc.client.impl;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Resolves a cluster manager URL's host name to every address it has, one manager URL each.
 */
public class NsLooker {

    private static final NsLooker instance = new NsLooker();

    public static NsLooker getInstance() {
        return instance;
    }

    public String[] performNSLookup(String url) throws MalformedURLException, UnknownHostException {
        URL parsed = new URL(url);
        InetAddress[] addresses = InetAddress.getAllByName(parsed.getHost());
        String[] urls = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            String host = addresses[i].getHostAddress();
            // IPv6 literals need brackets, or their colons would be read as the port separator.
            if (addresses[i] instanceof Inet6Address) {
                host = "[" + host + "]";
            }
            urls[i] = new URL(parsed.getProtocol(), host, parsed.getPort(), parsed.getFile()).toString();
        }
        return urls;
    }
}
