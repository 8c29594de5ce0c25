package com.norverex.core.controller.monetisation;

/**
 * The server's answer to a purchase: whether it went through and how many credits it took.
 */
public class PurchaseReceipt {

    private final int mCreditSpent;
    private final boolean mSuccess;

    public PurchaseReceipt(int aCreditSpent, boolean aSuccess) {
        mCreditSpent = aCreditSpent;
        mSuccess = aSuccess;
    }

    public boolean wasSuccessful() {
        return mSuccess;
    }
}
