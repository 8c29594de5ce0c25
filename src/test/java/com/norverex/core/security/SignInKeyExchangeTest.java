/*
 * Runs the client's DefaultSecurityManager through the sign-in key exchange with encryption type
 * 1. It recomputes each value the server would, using MD5 from MessageDigest and the local
 * salsa20. The steps share state in the client and must run in order: authCommandReceived sets the
 * session key, and subProfileCommandReceived needs that key to decrypt the reconnection key, which
 * getReconnectionKey then uses. Inputs come from bytes, a fixed pattern per seed, so every run
 * uses the same values.
 */
package com.norverex.core.security;

import static org.junit.Assert.assertArrayEquals;

import com.norverex.core.util.ByteBufferArray;

import java.security.MessageDigest;

import org.junit.Test;

/**
 * The client side of the Salsa20 sign-in (ENCRYPTION-TYPE 1) and of the reconnection key, checked
 * against the server's side computed here with MessageDigest and a Salsa20/20 written from the
 * specification.
 */
public class SignInKeyExchangeTest {

    @Test
    public void authReplyAndReconnectionKeyMatchTheServerSide() throws Exception {
        byte[] password = "s\u00e9cret pass".getBytes("UTF-8");
        byte[] challenge = bytes(16, 3);
        byte[] iv = bytes(8, 101);
        DefaultSecurityManager client = new DefaultSecurityManager();
        client.setEncryptionType(1);

        // AUTH body from the server: challenge[16] || IV[8].
        byte[] reply = client.authCommandReceived(new ByteBufferArray(concat(challenge, iv)), password);

        // Server: authKey = MD5(MD5(password) || IV); the reply decrypts to challenge || R.
        byte[] plain = salsa20(md5(concat(md5(password), iv)), iv, reply);
        // The first 16 decrypted bytes must echo the challenge, and bytes 16 to 31 are the
        // client's R.
        assertArrayEquals(challenge, slice(plain, 0, 16));
        byte[] r = slice(plain, 16, 32);
        // The session key is derived from R, so both sides agree only if the client used the same
        // R it encrypted.
        byte[] sessionKey = md5(concat(md5(password), r));
        assertArrayEquals(sessionKey, client.getSessionKey());

        // SUB PROFILE body: IV2[8] || DataMap || Salsa20(sessionKey, IV2, RK).
        byte[] iv2 = bytes(8, 200);
        byte[] rk = bytes(20, 57);
        // Thirty pattern bytes sit where the DataMap goes. Passing rk.length tells the client that
        // the final 20 bytes are the encrypted key.
        byte[] subProfile = concat(concat(iv2, bytes(30, 9)), salsa20(sessionKey, iv2, rk));
        client.subProfileCommandReceived(new ByteBufferArray(subProfile), rk.length);

        // Resume AUTH: the client answers the salt with MD5(RK || salt).
        byte[] salt = bytes(16, 77);
        // A wrongly decrypted RK would give a different MD5 here.
        assertArrayEquals(md5(concat(rk, salt)), client.getReconnectionKey(new ByteBufferArray(salt)));
    }

    /** Salsa20/20 with a 16-byte key ("expand 16-byte k"), 8-byte nonce, counter from 0. */
    private static byte[] salsa20(byte[] key, byte[] nonce, byte[] data) {
        // These are the specification's four constant words for a 16-byte key, placed on the
        // diagonal at positions 0, 5, 10 and 15.
        int[] tau = { 0x61707865, 0x3120646e, 0x79622d36, 0x6b206574 };
        int[] in = new int[16];
        in[0] = tau[0];
        in[5] = tau[1];
        in[10] = tau[2];
        in[15] = tau[3];
        // A 16-byte key fills both key slots, words 1 to 4 and words 11 to 14, with the same four
        // words.
        for (int i = 0; i < 4; i++) {
            in[1 + i] = word(key, 4 * i);
            in[11 + i] = word(key, 4 * i);
        }
        in[6] = word(nonce, 0);
        in[7] = word(nonce, 4);
        byte[] out = new byte[data.length];
        // Each loop makes one 64-byte keystream block. in[8] counts blocks from 0, and in[9], the
        // counter's high word, stays 0.
        for (int block = 0; block * 64 < data.length; block++) {
            in[8] = block;
            in[9] = 0;
            int[] x = in.clone();
            // Ten double rounds make the 20 rounds: the first four quarter-rounds work on columns,
            // the next four on rows.
            for (int round = 0; round < 10; round++) {
                quarter(x, 0, 4, 8, 12);
                quarter(x, 5, 9, 13, 1);
                quarter(x, 10, 14, 2, 6);
                quarter(x, 15, 3, 7, 11);
                quarter(x, 0, 1, 2, 3);
                quarter(x, 5, 6, 7, 4);
                quarter(x, 10, 11, 8, 9);
                quarter(x, 15, 12, 13, 14);
            }
            // The last block stops at data.length, so data need not be a multiple of 64; for
            // example, a 20-byte RK uses only 20 bytes of block 0.
            for (int i = 0; i < 64 && block * 64 + i < data.length; i++) {
                // Adds the input word back, then takes byte i % 4 of word i / 4, little-endian.
                // For example, i = 5 uses bits 8 to 15 of word 1.
                int k = x[i / 4] + in[i / 4];
                out[block * 64 + i] = (byte) (data[block * 64 + i] ^ (k >>> (8 * (i % 4))));
            }
        }
        return out;
    }

    private static void quarter(int[] x, int a, int b, int c, int d) {
        // The rotations of 7, 9, 13 and 18 follow the specification's quarter-round, and int
        // addition wraps modulo 2^32 as Salsa20 requires.
        x[b] ^= Integer.rotateLeft(x[a] + x[d], 7);
        x[c] ^= Integer.rotateLeft(x[b] + x[a], 9);
        x[d] ^= Integer.rotateLeft(x[c] + x[b], 13);
        x[a] ^= Integer.rotateLeft(x[d] + x[c], 18);
    }

    private static int word(byte[] b, int i) {
        // Reads four bytes little-endian; the & 0xff masks stop negative bytes from sign-extending
        // into the higher bits.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    private static byte[] md5(byte[] input) throws Exception {
        return MessageDigest.getInstance("MD5").digest(input);
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values wrap modulo 256; for example, seed 3 gives 3, 40, 77, 114 and so on.
            b[i] = (byte) (seed + 37 * i);
        }
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] slice(byte[] b, int from, int to) {
        // `to` is exclusive, so slice(b, 16, 32) gives 16 bytes.
        byte[] s = new byte[to - from];
        System.arraycopy(b, from, s, 0, s.length);
        return s;
    }
}
