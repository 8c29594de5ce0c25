package com.norverex.android.storage;

import com.norverex.core.model.group.DefaultGroupContactsCollection;

import java.io.Serializable;

/**
 * The group member lists the service environment holds. The base class is not Serializable, so
 * the members are not part of the serialised form: a deserialised collection starts empty and is
 * filled again from the server.
 */
public class SerializableGroupContactsCollection extends DefaultGroupContactsCollection implements Serializable {

	private static final long serialVersionUID = 5164725081992378155L;
}
