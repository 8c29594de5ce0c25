package com.norverex.core.security.protocols;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The Salsa20/20 stream cipher (Bouncy Castle's engine): a 16- or 32-byte key, an 8-byte IV and a
 * block counter from 0. Encrypting and decrypting are the same operation.
 */
public class Salsa20 {

    private final Salsa20Engine mEngine = new Salsa20Engine();

    /**
     * Restarts the key stream for this key and IV.
     */
    public void init(byte[] aKey, byte[] aIv) {
        mEngine.init(true, new ParametersWithIV(new KeyParameter(aKey), aIv));
    }

    /**
     * XORs the data with the next bytes of the key stream.
     */
    public byte[] crypt(byte[] aData) {
        byte[] result = new byte[aData.length];
        mEngine.processBytes(aData, 0, aData.length, result, 0);
        return result;
    }
}
