package com.norverex.android.storage;

import com.norverex.core.model.Contactable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads the fields every Contactable has, apart from the ids its subclass constructor
 * takes. Order: icon id, unread message count, relationship count, history enabled. readContactable
 * must read them in exactly the order writeContactable writes them.
 */
class SerializableUtils {

	static void writeContactable( ObjectOutputStream aOutStream, Contactable aContactable ) throws IOException {
		aOutStream.writeInt(aContactable.getIconId());
		aOutStream.writeInt(aContactable.getNumUnreadMessages());
		aOutStream.writeInt(aContactable.getNumberOfRelationships());
		aOutStream.writeBoolean(aContactable.isHistoryEnabled());
	}

	static void readContactable( ObjectInputStream aInStream, Contactable aContactable ) throws IOException, ClassNotFoundException {
		aContactable.setIconId(aInStream.readInt());
		aContactable.setNumunreadMessages(aInStream.readInt());
		aContactable.setNumberOfRelationships(aInStream.readInt());
		if (aInStream.readBoolean()) {
			aContactable.enableHistory();
		} else {
			aContactable.disableHistory();
		}
	}
}
