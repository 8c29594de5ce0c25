package com.norverex.android.security;

import com.norverex.core.security.DefaultSecurityManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The core security manager, made serialisable so the session keys can outlive the process. The
 * base class is not Serializable, so its fields are written by hand. The stream format is the
 * encryption type, then the session key, authentication key, reconnection key and current IV
 * (each a byte array or null); readObject must read them in the same order.
 */
public class SerializableSecurityManager extends DefaultSecurityManager implements Serializable {

	private static final long serialVersionUID = 3917342207713554612L;

	private void writeObject( ObjectOutputStream aOutStream ) throws IOException {
		synchronized( mLock ) {
			aOutStream.writeInt(mEncryptionType);
			aOutStream.writeObject(mSessionKey);
			aOutStream.writeObject(mAuthenticationKey);
			aOutStream.writeObject(mRealReconnectKey);
			aOutStream.writeObject(mCurrentIV);
		}
	}

	private void readObject( ObjectInputStream aInStream ) throws IOException, ClassNotFoundException {
		// The base class constructor has already run, so mLock exists.
		synchronized( mLock ) {
			mEncryptionType = aInStream.readInt();
			mSessionKey = (byte[]) aInStream.readObject();
			mAuthenticationKey = (byte[]) aInStream.readObject();
			mRealReconnectKey = (byte[]) aInStream.readObject();
			mCurrentIV = (byte[]) aInStream.readObject();
		}
	}
}
