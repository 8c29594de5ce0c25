package com.norverex.core.security;

import com.norverex.core.util.ByteBufferArray;

/**
 * A SecurityManager is used to set encryption parameters and handle cryptographic operations.
 * 
 * 
 */
public interface SecurityManager {
    
    /**
     * Use this to prevent encryption.
     */
    static final int ENC_TYPE_PLAINTEXT = 0x0000;
    
    /**
     * Encryption uses the Salsa20 algorithm
     */
    static final int ENC_TYPE_SALSA20 = 0x0001;
    
    /**
     * Encryption uses the old Password algorithm
     * Same as ENC_TYPE_SALSA20 but uses a different method for calling
     * the authentication command.
     */
    static final int ENC_TYPE_OLD_PASSWORD = 0x0002;
    
    /**
     * Get the diffie hellman shared prime
     * @return String representing the number
     */
    public String getSharedPrime();
    
    /**
     * Get the public key of the server
     * @return String representing the number
     */
    public String getPublicKey();
    
    /**
     * Sets the plain reconnection key.
     * 
     * @param sharedKey the plain reconnection key
     */
    public void setPlainReconnectionKey(byte[] sharedKey);
   
    /**
     * Checks if the client should use encryption
     * @return true if encryption should be used
     */
    public boolean isEncryptionEnabled();
    
    /**
     * Get the client's reconnection key (post auth).
     * If keys already negotiated, it is the key negotiated,
     * otherwise it is encrypted for transport.
     * @param keys key owner's list of keys. If null will use self keys.
     * @return the reconnection key.
     */
    public byte[] getReconnectionKey(ByteBufferArray keys);
    
    /**
     * Encrypt some data for the client. null encryption uses null byte[]
     * IV. Buffering ignores tag byte[].
     * @param clear the data to be encrypted
     * @return the encrypted data
     * @throws Exception if there is a problem encrypting the input data. 
     */
    public byte[] selfEncrypt(byte[] clear) throws Exception;
    
    /**
     * Current IV of the client, null if current encryption has no IV
     * @return The IV of the client
     */
    public byte[] getCurrentIV();
    
    /**
     * Encrypt a password using user key.
     * @param key Sub Profile encryption key in bytes.
     * @param password Password clear text.
     * @return The encrypted password.
     */
    public byte[] getEncryptedPassword(byte[] key, byte[] rdmByte, String password) throws Exception;
    
    /**
     * To be called when the Client has received an authenticated command
     * from the server.
     * @param enc the remains of the enc key argument from the command.
     * @param data the data encrypted using that enc key.
     * @return the clear text data provided by the server.
     * @throws Exception if an error occurs.
     */
    public byte[] authCommandReceived(ByteBufferArray enc, byte[] data) throws Exception;
    
    /**
     * Set the encryption type if encryption is NOT enabled.
     * @param type Should be either {SecurityManager.ENC_TYPE_PLAINTEXT} or
     * {SecurityManager.ENC_TYPE_SALSA20}(Default).
     */
    public void setEncryptionType(int type);
    
    /**
     * get the encryption type
     * @return int encryption int ENC_TYPE_*
     */
    public int getEncryptionType();
    
    /**
     * Sub Profile protocol command received.
     * @param cData Sub Profile protocol command data.
     * @param tag Sub Profile ID, null tag used for master.
     * @throws Exception on error.
     */
    public void subProfileCommandReceived(ByteBufferArray cData, int tag) throws Exception;

    
}
