package com.aliyun.drc;

import java.io.File;

import standin.StandIns;

/**
 * Starts the stand-in servers once for all tests, on src/test/resources/standins.json.
 */
public class StandInServers {

    public static final String MANAGER = "http://127.0.0.1:18080";

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            StandIns.start(new File(StandInServers.class.getResource("/standins.json").toURI()));
            started = true;
        }
    }
}
