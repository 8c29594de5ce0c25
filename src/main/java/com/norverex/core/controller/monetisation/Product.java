/*
 * Filled one field at a time through setters, so an instance may be partly set. Of its values,
 * only the product id and the credit cost can be read back.
 */
package com.norverex.core.controller.monetisation;

/**
 * A product that can be bought with credits, as the server's product query describes it.
 */
public class Product {

    /**
     * An int, while the product type and tier ids are longs.
     */
    private int mProductId;
    private long mProductTypeId;
    private String mName;
    private String mDescription;
    private long mTierId;
    /**
     * A long here, while PurchaseReceipt holds the credits spent as an int.
     */
    private long mCreditCost;
    /**
     * Both timestamps are kept as text and are not parsed.
     */
    private String mCreatedOn;
    private String mLastModified;

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int aProductId) {
        mProductId = aProductId;
    }

    public void setProductTypeId(long aProductTypeId) {
        mProductTypeId = aProductTypeId;
    }

    public void setName(String aName) {
        mName = aName;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public void setTierId(long aTierId) {
        mTierId = aTierId;
    }

    public long getCreditCost() {
        return mCreditCost;
    }

    public void setCreditCost(long aCreditCost) {
        mCreditCost = aCreditCost;
    }

    public void setCreatedOn(String aCreatedOn) {
        mCreatedOn = aCreatedOn;
    }

    public void setLastModified(String aLastModified) {
        mLastModified = aLastModified;
    }
}
