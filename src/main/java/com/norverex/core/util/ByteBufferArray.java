package com.norverex.core.util;

/**
 * An array of bytes, but not the actual array. This class acts like a byte
 * buffer, that can be built from a byte array. The main aim of this class is to
 * easy looking and manipulating bits of an array.
 * 
 * 
 */
public class ByteBufferArray {
    
    /** Full source array of bytes. */
    private final byte[] mByteData;
    
    /** Start pos within source byte array. */
    private final int mStart;
    
    /** The end postion within source byte array. */
    private final int mEnd;
    
    /**
     * Create a ByteBufferArray from a byte array
     * @param byteData the byte array used in this buffer.
     */
    public ByteBufferArray(final byte[] byteData) {
        this.mByteData = byteData;
        this.mStart = 0;
        // Views the whole array; a null array throws NullPointerException here.
        this.mEnd = this.mByteData.length;
        if (this.mEnd > byteData.length) {
            throw new ArrayIndexOutOfBoundsException(this.mEnd);
        }
        if (this.mEnd < this.mStart) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }
    
    /**
     * Create a ByteBufferArray from a subset of a byte array
     * @param byteData the byte array used in this buffer.
     * @param start the position to start in the byte array.
     * @param end the position to end in the byte array.
     */
    public ByteBufferArray(final byte[] byteData, final int start, final int end) {
        // end is exclusive and must be greater than start, so a view always holds at least one
        // byte.
        if (end > byteData.length) {
            throw new ArrayIndexOutOfBoundsException(end);
        }
        if (end <= start) {
            throw new ArrayIndexOutOfBoundsException();
        }
        this.mByteData = byteData;
        this.mStart = start;
        this.mEnd = end;
    }
    
    /**
     * @return the number of bytes in this buffer.
     */
    public int size() {
        return this.mEnd - this.mStart;
    }
    
    /**
     * Get the byte at the given position in the buffer.
     * @param position the byte position in the buffer.
     * @return byte - the byte from this buffer at the given position.
     */
    public byte at(final int position) {
        if ((position < 0) || (position >= size())) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        // position is relative to this view and is shifted by mStart into the shared source array.
        return this.mByteData[this.mStart + position];
    }
    
    @Override
    public String toString() {
        String s = null;
        try {
            // Decodes only the viewed bytes as UTF-8; the result is null if decoding throws.
            s = new String(this.mByteData, this.mStart, (this.mEnd - this.mStart), "UTF-8");
        } catch (Exception e) {
            // ignore
        }
        return s;
    }
    
    /**
     * 
     * @return new array containing a copy of the bytes in this buffer.
     */
    public byte[] toByteArray() {
        final byte[] newArray = new byte[size()];
        System.arraycopy(this.mByteData, this.mStart, newArray, 0, size());
        return newArray;
    }
    
    /**
     * Get a byte array from the full byte array contained in this 
     * ByteBufferArray. The positions are relative to the start of this
     * ByteBufferArray: if it covers indices 8,..,15 of the original array,
     * toByteArray(0, 8) returns a copy of original indices 8,..,15.
     * 
     * @param start the position to start in the byte array.
     * @param end the position to end in the byte array.
     * @return new array containing a copy of the bytes in this buffer.
     */
    public byte[] toByteArray(final int start, final int end) {
        final byte[] newArray = new byte[end-start];
        // Only System.arraycopy checks bounds, and it checks against the whole source array, so
        // indices past this view's size read the source bytes that follow it.
        System.arraycopy(this.mByteData, this.mStart + start, newArray, 0, end - start);
        return newArray;
    }
    
    /**
     * @return the original source bytes array used to create this buffer.
     */
    public byte[] getOriginalBytes() {
        // Returns the shared array, not a copy; writes through it change every view built on it.
        return this.mByteData;
    }
    
    public int getOffset() {
        // Index of this view's first byte within getOriginalBytes().
        return this.mStart;
    }
}
