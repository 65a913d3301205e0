/*
 * Round-trips a query through CipherUtils: the token must not show the plain text, and decrypt
 * must give back the query exactly, its escaped %26 included.
 */
package com.aliyun.drc.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CipherUtilsTest {

    @Test
    public void decryptReadsBackWhatEncryptMade() {
        String query = "ts=1700000000000&consumer=tester&password=s%26cret";
        String token = CipherUtils.encrypt(query);
        assertFalse(token.contains("consumer"));
        assertEquals(query, CipherUtils.decrypt(token));
    }
}
