package com.norverex.android.storage;

import com.norverex.core.model.bridge.DefaultBridgeCollection;

import java.io.Serializable;

/**
 * The bridge collection the service environment holds. The base class is not Serializable, so
 * its bridges are not part of the serialised form: a deserialised collection starts empty and is
 * filled again from the server's profile.
 */
public class SerializableBridgeCollection extends DefaultBridgeCollection implements Serializable {

	private static final long serialVersionUID = -2309188213400562416L;
}
