/*
 * Gives the group collection its own Java serialization format. writeObject writes the number of
 * groups and then each group's fields through writeGroup. readObject reads that count and rebuilds
 * each GroupData through readGroup, adding it with putGroup. Contact-related fields are delegated
 * to SerializableUtils in the middle of each record, and both methods hold the mGroups lock while
 * they run.
 */
package com.norverex.android.storage;

import com.norverex.core.model.group.DefaultGroupCollection;
import com.norverex.core.model.group.GroupData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

public class SerializableGroupCollection extends DefaultGroupCollection implements Serializable {

	/**
	 * Streams written under a different value fail to deserialize with InvalidClassException, so
	 * change it only together with the record layout.
	 */
	private static final long serialVersionUID = 4622337366418971124L;

	private void writeObject( ObjectOutputStream aOutStream ) throws IOException {
		// Holding the lock keeps the written count equal to the number of groups enumerated, as
		// long as other code that changes mGroups locks the same object.
		synchronized( mGroups ) {
			// Write the number of groups
			aOutStream.writeInt(mGroups.size());
			
			// Write the groups themselves.
			Enumeration<GroupData> lGroupDataEnum = mGroups.elements();
			while (lGroupDataEnum.hasMoreElements()) {
				GroupData lGroup = lGroupDataEnum.nextElement();
				writeGroup(aOutStream, lGroup);
			}
		}
	}
    
	private void writeGroup( ObjectOutputStream aOutStream, GroupData aGroup ) throws IOException {
		// Stream format: id, bridge id, name, icon, owner, language, three flags, long
		// description, the contactable fields, count, group description. readGroup must mirror
		// this order exactly.
		aOutStream.writeLong(aGroup.getId());
		aOutStream.writeLong(aGroup.getBridgeId());
		aOutStream.writeObject(aGroup.getGroupName());
		aOutStream.writeInt(aGroup.getIconId());
		aOutStream.writeLong(aGroup.getOwnerId());
		aOutStream.writeInt(aGroup.getLanguageId());
		aOutStream.writeBoolean(aGroup.isPremium());
		aOutStream.writeBoolean(aGroup.isAdult());
		aOutStream.writeBoolean(aGroup.isMature());
		aOutStream.writeObject(aGroup.getLongDescription());
		
		// The contactable fields sit in the middle of the record, so readContactable must be
		// called at the same point in readGroup.
		SerializableUtils.writeContactable(aOutStream, aGroup);
		
		aOutStream.writeInt(aGroup.getCount());
		aOutStream.writeObject(aGroup.getGroupDescription());

	}
	
    private void readObject(ObjectInputStream aInStream) throws IOException, ClassNotFoundException {
    	// Read the number of groups
    	int lNumGroups = aInStream.readInt();
    	// The count is read before the lock is taken. A count of zero or less reads no groups.
    	synchronized( mGroups ) {
    		// Read and create the groups.
    		for (int i=0; i<lNumGroups; i++) {
    			GroupData lGroup = readGroup(aInStream);
        		super.putGroup(lGroup);
        	}
    	}
    }
    
    private GroupData readGroup( ObjectInputStream aInStream ) throws IOException, ClassNotFoundException {
    	GroupData lResult = null;
    	
    	long lId = aInStream.readLong();
    	long lBridgeId = aInStream.readLong();
    	String lGroupName = (String) aInStream.readObject();
    	// The constructor takes the name before the bridge id, unlike the stream order. The
    	// remaining fields are applied by setters in stream order.
    	lResult = new GroupData(lId, lGroupName, lBridgeId);
    	
    	lResult.setIconId(aInStream.readInt());
    	lResult.setOwnerId(aInStream.readLong());
    	lResult.setLanguageId(aInStream.readInt());
    	lResult.setIsPremium(aInStream.readBoolean());
    	lResult.setIsAdult(aInStream.readBoolean());
    	lResult.setIsMature(aInStream.readBoolean());
    	lResult.setLongDescription((String) aInStream.readObject());
    	
    	SerializableUtils.readContactable(aInStream, lResult);
    	
    	int lCount = aInStream.readInt();
    	lResult.setCount(lCount);
    	String lGroupDesc = (String) aInStream.readObject();
    	lResult.setGroupDescription(lGroupDesc);
    	
    	return lResult;
    }

}
