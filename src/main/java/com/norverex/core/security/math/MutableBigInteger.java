package com.norverex.core.security.math;

/**
 * A non-negative big integer that changes in place, kept as a java.math.BigInteger.
 */
class MutableBigInteger {

    /** The number of 32-bit words the value needs; 0 for zero. */
    int intLen;

    private java.math.BigInteger mValue;

    MutableBigInteger() {
        this(0);
    }

    /**
     * @param aValue taken as an unsigned 32-bit number.
     */
    MutableBigInteger(int aValue) {
        setValue(java.math.BigInteger.valueOf(aValue & 0xffffffffL));
    }

    java.math.BigInteger value() {
        return mValue;
    }

    private void setValue(java.math.BigInteger aValue) {
        mValue = aValue;
        intLen = (aValue.bitLength() + 31) / 32;
    }

    /**
     * this = this + aAddend.
     */
    void add(MutableBigInteger aAddend) {
        setValue(mValue.add(aAddend.mValue));
    }

    /**
     * Replaces this with the difference of the larger and the smaller value.
     *
     * @return 1 if this was larger, -1 if aSubtrahend was, 0 if they were equal.
     */
    int subtract(MutableBigInteger aSubtrahend) {
        java.math.BigInteger difference = mValue.subtract(aSubtrahend.mValue);
        setValue(difference.abs());
        return difference.signum();
    }
}
