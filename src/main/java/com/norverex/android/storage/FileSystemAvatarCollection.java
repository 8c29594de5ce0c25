package com.norverex.android.storage;

import android.content.Context;

import com.norverex.core.Log;
import com.norverex.core.model.avatar.AvatarCollection;
import com.norverex.core.model.avatar.AvatarData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Avatars kept as files in the app's private "avatars" directory, one file per avatar hash code,
 * so they survive process restarts. A file holds the icon checksum (a flag, then the text when
 * present), the image size, the bridge id, the image length (-1 for none) and the image bytes.
 * A newer avatar for the same hash code replaces the file.
 */
public class FileSystemAvatarCollection implements AvatarCollection {

	private static final String TAG = FileSystemAvatarCollection.class.getSimpleName();

	private static final String AVATAR_DIR = "avatars";

	private final File mDir;

	/**
	 * @throws IOException if the directory cannot be created.
	 */
	public FileSystemAvatarCollection(Context aContext) throws IOException {
		mDir = new File(aContext.getFilesDir(), AVATAR_DIR);
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			throw new IOException("Cannot create " + mDir);
		}
	}

	private File getFile(long aHashCode) {
		return new File(mDir, Long.toString(aHashCode));
	}

	public synchronized AvatarData getAvatar(long aHashCode) {
		final File file = getFile(aHashCode);
		if (!file.exists()) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			final String checksum = in.readBoolean() ? in.readUTF() : null;
			final int size = in.readInt();
			final int bridgeId = in.readInt();
			final int length = in.readInt();
			byte[] image = null;
			if (length >= 0) {
				image = new byte[length];
				in.readFully(image);
			}
			return new AvatarData(aHashCode, checksum, image, size, bridgeId);
		} catch (IOException e) {
			// A damaged file is dropped, so the avatar is fetched again.
			Log.e(TAG, "getAvatar", e);
			file.delete();
			return null;
		} finally {
			close(in);
		}
	}

	public synchronized void removeAll() {
		final File[] files = mDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public synchronized void removeAvatar(AvatarData aAvatarData) {
		getFile(aAvatarData.getHashCode()).delete();
	}

	public synchronized void updateAvatar(AvatarData aAvatarData) {
		if (aAvatarData == null) {
			return;
		}
		final File file = getFile(aAvatarData.getHashCode());
		DataOutputStream out = null;
		boolean written = false;
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			final String checksum = aAvatarData.getIconChecksum();
			out.writeBoolean(checksum != null);
			if (checksum != null) {
				out.writeUTF(checksum);
			}
			out.writeInt(aAvatarData.getAvatarImageSize());
			out.writeInt(aAvatarData.getBridgeId());
			final byte[] image = aAvatarData.getAvatarImage();
			out.writeInt(image != null ? image.length : -1);
			if (image != null) {
				out.write(image);
			}
			written = true;
		} catch (IOException e) {
			Log.e(TAG, "updateAvatar", e);
		} finally {
			close(out);
			if (!written) {
				file.delete();
			}
		}
	}

	/**
	 * The checksum stored with the avatar, or null when none is stored.
	 */
	public String getCurrentChecksum(long aHashCode) {
		final AvatarData avatar = getAvatar(aHashCode);
		return avatar != null ? avatar.getIconChecksum() : null;
	}

	public String getStoragePath() {
		return mDir.getAbsolutePath();
	}

	private static void close(java.io.Closeable aStream) {
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
	}
}
