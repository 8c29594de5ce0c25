package com.norverex.core.security.protocols;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of one byte array.
 */
public class MD5 {

    private final byte[] mInput;

    public MD5(byte[] aInput) {
        mInput = aInput;
    }

    /**
     * @return the 16-byte digest of the input.
     */
    public byte[] doFinal() {
        try {
            return MessageDigest.getInstance("MD5").digest(mInput);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException("MD5 not available");
        }
    }

    /**
     * @return the MD5 digest of the input as lower-case hex, two digits a byte.
     */
    public static String toHex(byte[] aInput) {
        byte[] digest = new MD5(aInput).doFinal();
        StringBuffer hex = new StringBuffer(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
            hex.append(Character.forDigit(digest[i] & 0xf, 16));
        }
        return hex.toString();
    }
}
