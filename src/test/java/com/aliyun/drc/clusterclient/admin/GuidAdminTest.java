/*
 * Runs GuidAdmin's shell on scripted lines by swapping System.in and System.out, logged into the
 * manager that StandInServers runs. One session checks that commands print what they changed. The
 * other checks that each failure prints a message and the shell reads on.
 */
package com.aliyun.drc.clusterclient.admin;

import static org.junit.Assert.assertTrue;

import com.aliyun.drc.StandInServers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class GuidAdminTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandInServers.start();
    }

    /** Types the lines into the shell and returns what it printed. */
    private static String session(String... lines) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The lines are joined with no trailing newline, so the last command must still run when
        // input ends. Main must also return at end of input, or the test hangs.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes("UTF-8")));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            GuidAdmin.main(new String[] {"-cm", StandInServers.MANAGER, "-user", "tester", "-password", "secret"});
        } finally {
            // Both streams are restored in finally, so a failing session does not leave later
            // tests reading from or printing into the capture.
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    private static void assertPrinted(String printed, String... texts) {
        for (String text : texts) {
            // Each text is only looked for as a substring, so order and other output go unchecked;
            // a miss shows the whole capture.
            assertTrue("no " + text + " in\n" + printed, printed.contains(text));
        }
    }

    @Test
    public void commandsShowWhatTheyChanged() throws Exception {
        // The quoted offset holds a space, so the shell must keep quoted text together as one
        // argument.
        String printed = session("create guid pair_guid", "show guid all", "show guid pair_guid", "show partition pair_guid",
                "create group pair_guid g1", "show group g1", "update offset pair_guid g1 \"2020-09-13 12:26:40\"",
                "show offset pair_guid g1", "update offset pair_guid g1 1600000123", "show offset pair_guid g1",
                "delete guid pair_guid", "show guid all");
        assertPrinted(printed, "drc->execute successfully\ndrc->pair_guid\n", "guid: pair_guid\t#partition: 2",
                "pair_guid p0 127.0.0.1:3306 orders_topic true\npair_guid p1 127.0.0.1:2881 crm_topic true\n[total]: 2",
                "drc->pair_guid\n", "(2020-09-13 12:26:40)", "p1 ", " 1600000123(", "drc->No guid found");
    }

    @Test
    public void errorsPrintAMessageAndTheShellGoesOn() throws Exception {
        String printed = session("show", "show guid no_guid", "show foo bar", "update offset pair_guid g1 12345",
                "frobnicate", "delete guid no_guid");
        assertPrinted(printed, "ArrayIndexOutOfBoundsException", "GuidNotExistsException: no_guid not existed",
                "Unsupported command", "offset not match timestamp format",
                "Unknown command frobnicate, the commands are:\n  show\tShow guid information",
                "execute failed because unknown guid no_guid");
    }
}
