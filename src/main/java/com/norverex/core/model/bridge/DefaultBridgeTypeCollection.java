/*
 * Hashtable-backed BridgeTypeCollection keyed by each type's id boxed as an Integer, with every
 * access done while holding the table's monitor. A later put for the same id replaces the earlier
 * type, and remove returns the type it dropped or null.
 */
package com.norverex.core.model.bridge;

import java.util.Enumeration;
import java.util.Hashtable;

public class DefaultBridgeTypeCollection implements BridgeTypeCollection {

    protected Hashtable mBridgeTypes = null;

    public DefaultBridgeTypeCollection() {
        mBridgeTypes = new Hashtable();
    }

    public void clear() {
        synchronized (mBridgeTypes) {
            mBridgeTypes.clear();
        }
    }

    public BridgeType get(int aBridgeTypeId)
    {
        synchronized (mBridgeTypes) {
            return (BridgeType)mBridgeTypes.get(new Integer(aBridgeTypeId));
        }
    }

    public BridgeType put(BridgeType aBridgeType) {
        // A null argument is ignored and returned as null instead of failing on getId.
        if(aBridgeType != null) {
            synchronized (mBridgeTypes) {
                mBridgeTypes.put(new Integer(aBridgeType.getId()), aBridgeType);
            }
        }
        return aBridgeType;
    }

    public BridgeType remove(int aBridgeTypeId) {
        synchronized (mBridgeTypes) {
            return (BridgeType)mBridgeTypes.remove(new Integer(aBridgeTypeId));
        }
    }
    
    /**
     * Returns null, not an empty array, when the table is empty, so callers must check for null.
     * Element order follows the Hashtable enumeration, not the ids.
     */
    public BridgeType[] toArray() {
        BridgeType[] bridgeTypes = null;
            
        synchronized (mBridgeTypes) {
            if (!mBridgeTypes.isEmpty()) {
                bridgeTypes = new BridgeType[mBridgeTypes.size()];
                Enumeration typesEnum = mBridgeTypes.elements();
                int index = 0;
                while(typesEnum.hasMoreElements()) {
                    bridgeTypes[index++] = (BridgeType)typesEnum.nextElement(); 
                }                
            }
        }
        
        return bridgeTypes;
    }

}
