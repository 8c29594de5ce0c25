package com.norverex.android.storage;

import android.content.Context;
import android.os.Environment;

import com.norverex.core.Log;
import com.norverex.core.model.message.MessageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class responsible for storing binary message data in files (similar to a cache in that if something goes wrong with
 * the class operation the client will receive null or some alternative state for the element resulting in the method.
 * It does not rely on a database and is implemented using java's file IO facilities.
 *
 */
public class BinaryMessageStore {
    /**
     * Created once in the constructor and never reassigned, so every file this instance writes or
     * deletes lives under this one directory.
     */
    private static final String TAG = BinaryMessageStore.class.getName();
    private final File mStorageDir;

    /**
     * Constructor.
     *
     * @param aAppContext the application's context.
     * @param aBinaryDataDir the common subdirectory to be used by the instance of this class
     * @throws IOException in case the storage directory could not be found or created.
     * @throws IllegalArgumentException if aAppContext is null.
     */
    public BinaryMessageStore(final Context aAppContext, final String aBinaryDataDir)
            throws IOException, IllegalArgumentException {
        if (aAppContext == null) {
            throw new IllegalArgumentException("aAppContext parameter cannot be null.");
        }

        // The app's external files directory is used only when it is mounted. Otherwise its internal files
        // directory is used, which may be null.
        String path = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) && aAppContext.getExternalFilesDir(null) != null) {
            path = aAppContext.getExternalFilesDir(null).getAbsolutePath();
        } else {
            File dir = aAppContext.getFilesDir();
            if (dir != null) {
                path = dir.getAbsolutePath();
            }
        }
        File storageDir = null;
        if (path != null) {
            if (aBinaryDataDir != null) {
                // This is joined with no separator, so aBinaryDataDir must start with
                // File.separator. For example "/bin" gives ".../files/bin".
                path += aBinaryDataDir;
            }
            storageDir = new File(path);
        }
        // && binds tighter than ||. This throws when no path could be built, or when the directory
        // is missing and mkdirs() fails.
        if (storageDir == null || !storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("Failed to get path to a temporary storage");
        }

        mStorageDir = storageDir;
    }

    /**
     * Checked on every store because external storage can be unmounted or become unwritable after
     * construction.
     */
    private boolean canUseStorageDir() {
        return mStorageDir != null && mStorageDir.exists() && mStorageDir.canWrite() && mStorageDir.canRead();
    }

    /**
     * Store the message in to the storage location.
     *
     * @param aMessage the message to be stored.
     * @return the absolute path to the stored item or null if there was an error or if the message was not fully stored.
     */
    public String storeMessage(final MessageData aMessage) {
        String filePath = null;
        if (aMessage != null && canUseStorageDir()) {
            // Build the file name - use the message ID if known and see whether message wasn't already stored.
            long messageID = aMessage.getID();
            // A negative ID means the ID is not known yet. The hash code is used instead and
            // negated so that these names stay apart from real IDs.
            if (messageID < 0) {
                messageID = -1 * aMessage.hashCode();
            }

            // For example, ID 42 with server time stamp 1000 gives "<dir>/42_1000". The message
            // type then adds ".image" or ".audio".
            String tmpFileName = mStorageDir + File.separator + messageID
                    + "_" + aMessage.getServerTimeStamp();
            // Some kind of quick way to determine any re-occurrence in unknown messages so as not to cause duplicate files
            File file = null;
            // Only types 2 and 3 are stored. Any other type leaves file null, and the method
            // returns null.
            switch (aMessage.getType()) {
                case 2:
                    file = new File(tmpFileName + ".image");
                    break;
                case 3:
                    file = new File(tmpFileName + ".audio");
                    break;
                default:
                    Log.e(TAG, "storeMessage - Unsupported message type.");
                    break;
            }

            if (file != null) {
                // An existing file is treated as the same message already stored. Its path is
                // returned without rewriting it.
                if (!file.exists()) {
                    byte[] data = aMessage.getMessageBytes();
                    // A null or empty payload writes nothing and returns null.
                    if (data != null && data.length != 0) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            fos.write(data);
                            filePath = file.getAbsolutePath();
                        } catch (IOException e) {
                            Log.e(TAG, "storeMessages", e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "storeMessage", e);
                                }
                            }
                            // On a failed write the partial file is removed. Otherwise the
                            // exists() check above would later report it as already stored.
                            if (filePath == null) {
                                // Delete the file so that file.exists() does not return true
                                file.delete();
                            }
                        }
                    } else {
                        Log.e(TAG, "storeMessage: message has no bytes");
                    }
                } else {
                    Log.e(TAG, "storeMessage: file exists");
                    filePath = file.getAbsolutePath();
                }
            }
        }

        return filePath;
    }

    /**
     * Delete the all files from the data storage directory of the implementation.
     */
    public void deleteAllFiles() {
        // listFiles() returns null when the directory is missing or unreadable.
        File[] content = mStorageDir.listFiles();
        if (content == null) {
            return;
        }
        int length = content.length;
        for (int i = 0; i < length; i++) {
            // Subdirectories and their contents are kept. Only plain files in the top level are
            // deleted.
            if (!content[i].isDirectory()) {
                content[i].delete();
            }
        }
    }
}
