package com.aliyun.drc.client.utils;

import org.apache.commons.codec.binary.Base64;

public class CipherUtils {
    /**
     * encrypt a plain text.
     *
     * @param plainText the plain text to be encrypted
     * @return base64 coded text
     */
    public static String encrypt(String plainText) {

        byte[] linebreak = {}; // don't break line
        Base64 coder = new Base64(32, linebreak, true);

        return new String(coder.encode(plainText.getBytes()));
    }

    /**
     * decrypt a coded text
     *
     * @param codedText the coded text to be decrypted
     * @return base64 decoded text
     */
    public static String decrypt(String codedText) {

        byte[] linebreak = {}; // don't break line
        Base64 coder = new Base64(32, linebreak, true);

        return new String(coder.decode(codedText.getBytes()));
    }

}
