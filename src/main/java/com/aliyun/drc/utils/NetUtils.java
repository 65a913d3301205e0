package com.aliyun.drc.utils;

public class NetUtils {

    /**
     * "a.b.c.d" as the number a * 2^24 + b * 2^16 + c * 2^8 + d.
     */
    public static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | Long.parseLong(part);
        }
        return value;
    }
}
