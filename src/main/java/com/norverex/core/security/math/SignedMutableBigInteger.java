package com.norverex.core.security.math;

/**
 * Allows unsigned addition and substraction on signed ints
 */
class SignedMutableBigInteger extends MutableBigInteger {
    /** Sign of this MBigInt. */
    protected int sign = 1;
    
    /** Default constructor */
    protected SignedMutableBigInteger() {
        super();
    }
    
    /** Constructor */
    protected SignedMutableBigInteger(final int val) {
        super(val);
    }
    
    /**
     * Signed addition built upon unsigned add and subtract.
     * @param addend the value to add to {@code this} in sign-magnitude representation.
     */
    protected void signedAdd(final MutableBigInteger addend) {
        // A positive value adds magnitudes directly; a negative one subtracts the addend from its
        // magnitude, and subtract's return value is multiplied into the sign.
        if (sign == 1) {
            add(addend);
        } else {
            sign *= subtract(addend);
        }
    }
    
    /**
     * Signed subtraction built upon unsigned add and subtract.
     * @param addend the value to subtract from {@code this} in sign-magnitude representation.
     */
    protected void signedSubtract(final MutableBigInteger addend) {
        // From a negative value the magnitude grows, since -x - a = -(x + a).
        if (sign == 1) {
            sign *= subtract(addend);
        } else {
            add(addend);
        }
        //by convention, 0 is postive
        if (intLen == 0) {
            sign = 1;
        }
    }
    
    @Override
    public String toString() {
        // Formats through BigInteger so the stored sign appears in the text.
        final BigInteger b = new BigInteger(this, this.sign);
        return b.toString();
    }
    
}
