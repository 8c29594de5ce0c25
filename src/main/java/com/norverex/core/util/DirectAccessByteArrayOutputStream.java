package com.norverex.core.util;

import java.io.ByteArrayOutputStream;

/**
 * This class extends the ByteArrayOuputStream to allow direct access
 * to the protected buf and count fields which eliminates the need for
 * copying the data out of the buffer.
 * 
 *
 */
public class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {
    
    public byte[] getByteArray() {
        // Only the first getCount() bytes are valid, and the array is replaced when the stream
        // grows.
        return this.buf;
    }
    
    public int getCount() {
        return this.count;
    }
}
