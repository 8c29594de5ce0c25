package com.norverex.core.security.math;

/**
 * An immutable big integer, kept as a java.math.BigInteger.
 */
public class BigInteger {

    private final java.math.BigInteger mValue;

    /**
     * @param aDecimal decimal digits with an optional sign.
     * @throws NumberFormatException if the text is not a decimal number.
     */
    public BigInteger(String aDecimal) {
        this(new java.math.BigInteger(aDecimal));
    }

    /**
     * @param aSign 1 or -1; a zero magnitude gives zero whatever the sign.
     */
    BigInteger(MutableBigInteger aMagnitude, int aSign) {
        this(aSign < 0 ? aMagnitude.value().negate() : aMagnitude.value());
    }

    private BigInteger(java.math.BigInteger aValue) {
        mValue = aValue;
    }

    /**
     * @return this ^ aExponent mod aModulus.
     */
    public BigInteger modPow(BigInteger aExponent, BigInteger aModulus) {
        return new BigInteger(mValue.modPow(aExponent.mValue, aModulus.mValue));
    }

    /**
     * @return the low 64 bits.
     */
    public long longValue() {
        return mValue.longValue();
    }

    public String toString() {
        return mValue.toString();
    }
}
