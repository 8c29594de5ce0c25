/*
 * Gives the bridge type collection its own Java serialization format. writeObject writes the
 * number of entries and then each BridgeType's fields through writeBridgeType. readObject reads
 * that count and rebuilds that many BridgeType objects through readBridgeType, adding each one
 * with put. Both methods hold the mBridgeTypes lock while they run.
 */
package com.norverex.android.storage;

import com.norverex.core.model.bridge.BridgeType;
import com.norverex.core.model.bridge.DefaultBridgeTypeCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

public class SerializableBridgeTypeCollection extends DefaultBridgeTypeCollection implements Serializable {

	/**
	 * Streams written under a different value fail to deserialize with InvalidClassException, so
	 * change it only together with the field layout.
	 */
	private static final long serialVersionUID = 8139457835627332499L;

	private void writeObject( ObjectOutputStream aOutStream ) throws IOException {
		// Holding the lock keeps the written count equal to the number of elements enumerated, as
		// long as other code that changes mBridgeTypes locks the same object.
		synchronized( mBridgeTypes ) {
			// Write the number of bridge types
			aOutStream.writeInt(mBridgeTypes.size());
			
			// Write the bridge types themselves.
			Enumeration<BridgeType> lBridgeTypeEnum = mBridgeTypes.elements();
			while (lBridgeTypeEnum.hasMoreElements()) {
				BridgeType lBridgeType = lBridgeTypeEnum.nextElement();
				writeBridgeType(aOutStream, lBridgeType);
			}
		}
	}
    
	private void writeBridgeType( ObjectOutputStream aOutStream, BridgeType aBridge ) throws IOException {
		// This field order is the stream format, and readBridgeType must read the same types in
		// the same sequence.
		aOutStream.writeInt(aBridge.getId());
		aOutStream.writeInt(aBridge.getCapabilities());
		aOutStream.writeObject(aBridge.getName());
		aOutStream.writeObject(aBridge.getDescription());
		aOutStream.writeObject(aBridge.getAvatarUploadMimeType());
		aOutStream.writeInt(aBridge.getAvatarUploadWidth());
		aOutStream.writeInt(aBridge.getAvatarUploadHeight());
	}
	
    private void readObject(ObjectInputStream aInStream) throws IOException, ClassNotFoundException {
    	// Read the number of bridge types
    	int lNumBridgeTypes = aInStream.readInt();
    	// The count is read before the lock is taken. A count of zero or less reads no bridge
    	// types.
    	synchronized( mBridgeTypes ) {
    		// Read and create the bridge types.
        	for (int i=0; i<lNumBridgeTypes; i++) {
        		BridgeType lBridgeType = readBridgeType(aInStream);
        		super.put(lBridgeType);
        	}
    	}
    }
    
    private BridgeType readBridgeType( ObjectInputStream aInStream ) throws IOException, ClassNotFoundException {
    	BridgeType lResult = null;
    	
    	int lId = aInStream.readInt();
    	int lCaps = aInStream.readInt();
    	String lName = (String) aInStream.readObject();
    	String lDesc = (String) aInStream.readObject();
    	String lUploadMimeType = (String) aInStream.readObject();
    	int lAvatarWidth = aInStream.readInt();
    	int lAvatarHeight = aInStream.readInt();
    	// The constructor takes its fields in a different order from the stream (name, description
    	// and capabilities before the avatar sizes and mime type), so match arguments by variable,
    	// not by read position.
    	lResult = new BridgeType(lId, lName, lDesc, lCaps, lAvatarWidth, lAvatarHeight, lUploadMimeType);
    	
    	return lResult;
    }
}
