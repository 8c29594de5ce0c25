/*
 * Keeps each conversation in one of two maps: mConversations for those in memory and mStoredTables
 * for stored tables not yet read back, both keyed by a string made from group flag, id and bridge
 * id. getConversation moves a key from the stored map to the loaded map, reading the table at most
 * once, and creates a table and a MESSAGE_COLLECTION row only when asked to. Each database write
 * logs its SQLException and goes on, so a failed write leaves the message in memory only for the
 * session. Listeners hear of conversations created and of loaded ones cleared. Every public method
 * but subscribe and unsubscribe locks the facade.
 */
package com.norverex.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norverex.android.common.Constants;
import com.norverex.android.storage.DBOpenHelper.DB_MESSAGE_COLLECTION_COLUMNS;
import com.norverex.android.storage.DBOpenHelper.DB_MESSAGE_COLUMNS;
import com.norverex.core.Log;
import com.norverex.core.model.Contactable;
import com.norverex.core.model.contact.ContactCollection;
import com.norverex.core.model.contact.ContactData;
import com.norverex.core.model.group.GroupCollection;
import com.norverex.core.model.message.MessageCollection;
import com.norverex.core.model.message.MessageCollectionFacade;
import com.norverex.core.model.message.MessageCollectionFacadeListener;
import com.norverex.core.model.message.MessageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The message store kept in norverex.db (see DBOpenHelper). Each conversation, keyed by the contact
 * or group it is with, has a message table listed in MESSAGE_COLLECTION. Every message put or updated
 * is written through to its row; the payload of a picture or voice clip goes to a file of
 * BinaryMessageStore and its row holds the file's path, other payloads are held as text.
 * <p>
 * Conversations are read back from the database when first asked for, because a stored
 * conversation can only be matched to its contact or group once the contact list or group list
 * knows them. A message read back carries its status, read flag and time stamp; a sent one reads
 * back as one received from the account holder.
 */
public class DBMessageCollectionFacade implements MessageCollectionFacade {

	private static final String TAG = DBMessageCollectionFacade.class.getSimpleName();

	/** MESSAGE_COLLECTION flags: the conversation is with a group. */
	private static final int COLLECTION_FLAG_GROUP = 1;

	/** Message flags. */
	private static final int FLAG_READ = 1;
	/**
	 * Bits are ORed into msg_flags; for example, a read message that is the last part stores 1 | 8
	 * = 9.
	 */
	private static final int FLAG_HISTORIC = 2;
	private static final int FLAG_OUTGOING = 4;
	private static final int FLAG_LAST = 8;

	private final Context mContext;
	private final SQLiteDatabase mDb;
	private final ContactCollection mContactCollection;
	private final GroupCollection mGroupCollection;
	/**
	 * Created on first use by getBinaryStore; it stays null while creation fails, and each later
	 * call tries again.
	 */
	private BinaryMessageStore mBinaryStore;

	/** Loaded conversations by key. */
	private final HashMap<String, Conversation> mConversations = new HashMap<String, Conversation>();
	/** Message tables in the database whose conversation is not loaded yet, by key. */
	private final HashMap<String, String> mStoredTables = new HashMap<String, String>();
	/**
	 * Listeners are called on a copy of this list, so a listener may subscribe or unsubscribe from
	 * inside its callback.
	 */
	private final Vector<MessageCollectionFacadeListener> mListeners = new Vector<MessageCollectionFacadeListener>();

	/**
	 * One conversation: its contact or group, its table and its messages with their row ids.
	 */
	private class Conversation {
		final Contactable mParty;
		final String mTable;
		/**
		 * Keyed by object identity, not equals, so update can tell the stored object from an equal
		 * copy. A message whose insert failed has no entry here.
		 */
		final Map<MessageData, Long> mRows = new IdentityHashMap<MessageData, Long>();
		/**
		 * markAllRead is overridden to write through. Messages added directly to this collection
		 * are not written to the database; putMessage does that.
		 */
		final MessageCollection mMessages = new MessageCollection() {
			@Override
			public boolean markAllRead() {
				final boolean changed = super.markAllRead();
				if (changed) {
					// One statement sets the read bit on every row of the table and keeps the
					// other bits; for example, 8 becomes 9.
					write("UPDATE " + mTable + " SET " + DB_MESSAGE_COLUMNS.msg_flags + " = ("
						  + DB_MESSAGE_COLUMNS.msg_flags + " | ?)", new Object[] { FLAG_READ });
				}
				return changed;
			}
		};

		Conversation(Contactable aParty, String aTable) {
			mParty = aParty;
			mTable = aTable;
		}
	}

	public DBMessageCollectionFacade(Context aContext, SQLiteDatabase aDb, ContactCollection aContactCollection, GroupCollection aGroupCollection) {
		mContext = aContext;
		mDb = aDb;
		mContactCollection = aContactCollection;
		mGroupCollection = aGroupCollection;

		// The constructor reads only MESSAGE_COLLECTION; no message table is read here. Columns
		// are read by enum ordinal, so the table's column order must match
		// DB_MESSAGE_COLLECTION_COLUMNS.
		final Cursor cursor = mDb.query(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				final boolean isGroup = (cursor.getInt(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags.ordinal()) & COLLECTION_FLAG_GROUP) != 0;
				final long id = cursor.getLong(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id.ordinal());
				final long bridgeId = cursor.getLong(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id.ordinal());
				// If two rows give the same key, the later row's table replaces the earlier one.
				mStoredTables.put(getKey(isGroup, id, bridgeId), cursor.getString(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.ordinal()));
			}
		} finally {
			cursor.close();
		}
	}

	private static String getKey(boolean aIsGroup, long aId, long aBridgeId) {
		// For example, group 42 with bridge id -1 gives "G42_N", and contact 7 on bridge 3 gives
		// "C7_3". Any negative bridge id becomes N, which findParty reads back as -1.
		return (aIsGroup ? "G" : "C") + aId + "_" + (aBridgeId < 0 ? "N" : String.valueOf(aBridgeId));
	}

	private static String getKey(Contactable aContactable) {
		return getKey(aContactable.isGroup(), aContactable.getId(), aContactable.getBridgeId());
	}

	/**
	 * The loaded conversation, else the stored one read back, else a new one if aCreate.
	 */
	private Conversation getConversation(Contactable aContactable, boolean aCreate) {
		final String key = getKey(aContactable);
		Conversation conversation = mConversations.get(key);
		if (conversation == null) {
			// The key is removed before load, so a stored table is read at most once, even if
			// reading it fails.
			final String table = mStoredTables.remove(key);
			if (table != null) {
				conversation = load(aContactable, table);
			} else if (aCreate) {
				conversation = create(aContactable, key);
			}
		}
		return conversation;
	}

	private Conversation create(Contactable aContactable, String aKey) {
		// For example, contact 7 on bridge 3 gets table MSG_C7_3.
		final String table = "MSG_" + aKey;
		try {
			mDb.execSQL(String.format(DBOpenHelper.DB_CREATE_TABLE_MESSAGE_FMT, table));
			final ContentValues values = new ContentValues();
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.name(), table);
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id.name(), aContactable.getId());
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id.name(), aContactable.getBridgeId());
			values.put(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags.name(), aContactable.isGroup() ? COLLECTION_FLAG_GROUP : 0);
			// A row that breaks a unique constraint of MESSAGE_COLLECTION is replaced instead of
			// the insert failing.
			mDb.insertWithOnConflict(DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			// The conversation still works from memory.
			Log.e(TAG, "create " + table, e);
		}
		// The conversation is registered even when the SQL failed; its inserts then fail too, and
		// its messages stay in memory.
		final Conversation conversation = new Conversation(aContactable, table);
		mConversations.put(aKey, conversation);
		for (MessageCollectionFacadeListener listener : new ArrayList<MessageCollectionFacadeListener>(mListeners)) {
			listener.messageCollectionCreated(aContactable);
		}
		return conversation;
	}

	private Conversation load(Contactable aParty, String aTable) {
		final Conversation conversation = new Conversation(aParty, aTable);
		// The conversation is put in the map before its rows are read, so a failed query leaves it
		// loaded but empty.
		mConversations.put(getKey(aParty), conversation);
		Cursor cursor = null;
		try {
			// Rows come back in ascending time stamp order, so the collection is filled oldest
			// first.
			cursor = mDb.query(aTable, null, null, null, null, null, DB_MESSAGE_COLUMNS.msg_time_stamp.name());
			while (cursor.moveToNext()) {
				final MessageData message = readMessage(cursor, aParty);
				conversation.mMessages.add(message);
				// The row id is kept so update can rewrite this row later.
				conversation.mRows.put(message, cursor.getLong(DB_MESSAGE_COLUMNS.msg_table_id.ordinal()));
			}
		} catch (SQLException e) {
			Log.e(TAG, "load " + aTable, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return conversation;
	}

	private MessageData readMessage(Cursor aCursor, Contactable aParty) {
		final int flags = aCursor.getInt(DB_MESSAGE_COLUMNS.msg_flags.ordinal());
		final String mimeType = aCursor.getString(DB_MESSAGE_COLUMNS.msg_mime_type.ordinal());
		final String data = aCursor.getString(DB_MESSAGE_COLUMNS.msg_data.ordinal());
		byte[] body = null;
		if (data != null) {
			// For a picture or clip the column holds a file path, so the file is read; a read
			// failure gives a null body. Other payloads are turned back from UTF-8 text.
			body = isBinary(mimeType) ? readFile(data) : toBytes(data);
		}
		final MessageData message = MessageData.createAdvertMsg(
				aCursor.getLong(DB_MESSAGE_COLUMNS.msg_norverex_id.ordinal()),
				// A group never writes a message, so only a contact conversation can be the source.
				getContact(aCursor, DB_MESSAGE_COLUMNS.msg_source_id, DB_MESSAGE_COLUMNS.msg_source_bridge_id, aParty.isGroup() ? null : aParty),
				getContact(aCursor, DB_MESSAGE_COLUMNS.msg_target_id, DB_MESSAGE_COLUMNS.msg_target_bridge_id, aParty),
				aCursor.getString(DB_MESSAGE_COLUMNS.msg_advert_url.ordinal()),
				body,
				(flags & FLAG_LAST) != 0,
				(flags & FLAG_HISTORIC) != 0,
				aCursor.getLong(DB_MESSAGE_COLUMNS.msg_time_stamp.ordinal()),
				mimeType,
				aCursor.getLong(DB_MESSAGE_COLUMNS.msg_total_size.ordinal()),
				-1,
				aCursor.getString(DB_MESSAGE_COLUMNS.msg_advert_impression_id.ordinal()));
		// Status and the read flag are restored from the row after the message is built.
		message.setStatus(aCursor.getInt(DB_MESSAGE_COLUMNS.msg_status.ordinal()));
		message.setRead((flags & FLAG_READ) != 0);
		return message;
	}

	/**
	 * aParty (the conversation's contact or group, or null) when the ids are its, else the contact
	 * from the contact list, else a bare contact with those ids. Null when no id is stored.
	 */
	private Contactable getContact(Cursor aCursor, DB_MESSAGE_COLUMNS aIdColumn, DB_MESSAGE_COLUMNS aBridgeColumn, Contactable aParty) {
		if (aCursor.isNull(aIdColumn.ordinal())) {
			return null;
		}
		final long id = aCursor.getLong(aIdColumn.ordinal());
		final long bridgeId = aCursor.getLong(aBridgeColumn.ordinal());
		// For example, in conversation C7_3 a row with ids 7 and 3 returns the party object itself
		// rather than a second object.
		if (aParty != null && aParty.getId() == id && aParty.getBridgeId() == bridgeId) {
			return aParty;
		}
		final ContactData contact = mContactCollection.getContact(id, bridgeId);
		// A bare contact made here is not added to the contact list.
		return (contact != null) ? contact : new ContactData(id, bridgeId);
	}

	/**
	 * The contact or group of a stored conversation, or null while the lists do not know it.
	 */
	private Contactable findParty(String aKey) {
		// Reverses getKey: "G42_N" gives group 42 with bridge -1, and "C7_3" gives contact 7 on
		// bridge 3.
		final boolean isGroup = aKey.charAt(0) == 'G';
		final int separator = aKey.indexOf('_');
		final long id = Long.parseLong(aKey.substring(1, separator));
		final String bridge = aKey.substring(separator + 1);
		final long bridgeId = "N".equals(bridge) ? -1 : Long.parseLong(bridge);
		return isGroup ? mGroupCollection.getGroup(id, bridgeId) : mContactCollection.getContact(id, bridgeId);
	}

	/**
	 * Reads back every stored conversation whose contact or group is known by now.
	 */
	private void loadKnown() {
		final Iterator<Map.Entry<String, String>> entries = mStoredTables.entrySet().iterator();
		while (entries.hasNext()) {
			final Map.Entry<String, String> entry = entries.next();
			final Contactable party = findParty(entry.getKey());
			if (party != null) {
				// Removing through the iterator keeps the loop valid; load changes only
				// mConversations, never mStoredTables.
				entries.remove();
				load(party, entry.getValue());
			}
		}
	}

	private ContentValues toValues(MessageData aMessage) {
		final ContentValues values = new ContentValues();
		values.put(DB_MESSAGE_COLUMNS.msg_time_stamp.name(), aMessage.getServerTimeStamp());
		values.put(DB_MESSAGE_COLUMNS.msg_norverex_id.name(), aMessage.getID());
		final byte[] bytes = aMessage.getMessageBytes();
		String data = null;
		if (bytes != null) {
			if (isBinary(aMessage.getMimeType())) {
				// Only a whole picture or clip is written out; until then the row holds no data.
				if (aMessage.isLast() || aMessage.isOutgoingMessage()) {
					// getBinaryStore creates the store if needed. If it cannot be created, the row
					// gets no data.
					data = getBinaryStore() != null ? mBinaryStore.storeMessage(aMessage) : null;
				}
			} else {
				// Text is stored as UTF-8, which toBytes reverses when the row is read back.
				data = toText(bytes);
			}
		}
		values.put(DB_MESSAGE_COLUMNS.msg_data.name(), data);
		values.put(DB_MESSAGE_COLUMNS.msg_total_size.name(), aMessage.getTotalLength());
		values.put(DB_MESSAGE_COLUMNS.msg_mime_type.name(), aMessage.getMimeType());
		values.put(DB_MESSAGE_COLUMNS.msg_advert_url.name(), aMessage.getAdvertUrl());
		final Contactable source = aMessage.getSendingContact();
		// Unset source or target columns read back as null. On update, keys left out of the values
		// keep the column's old value.
		if (source != null) {
			values.put(DB_MESSAGE_COLUMNS.msg_source_id.name(), source.getId());
			values.put(DB_MESSAGE_COLUMNS.msg_source_bridge_id.name(), source.getBridgeId());
		}
		final Contactable target = aMessage.getTargetContact();
		if (target != null) {
			values.put(DB_MESSAGE_COLUMNS.msg_target_id.name(), target.getId());
			values.put(DB_MESSAGE_COLUMNS.msg_target_bridge_id.name(), target.getBridgeId());
		}
		// For example, a read outgoing message gives 1 | 4 = 5.
		values.put(DB_MESSAGE_COLUMNS.msg_flags.name(), (aMessage.isRead() ? FLAG_READ : 0)
				   | (aMessage.isHistoric() ? FLAG_HISTORIC : 0) | (aMessage.isOutgoingMessage() ? FLAG_OUTGOING : 0)
				   | (aMessage.isLast() ? FLAG_LAST : 0));
		values.put(DB_MESSAGE_COLUMNS.msg_status.name(), aMessage.getStatus());
		values.put(DB_MESSAGE_COLUMNS.msg_advert_impression_id.name(), aMessage.getAdvertImpressionId());
		return values;
	}

	private static boolean isBinary(String aMimeType) {
		// For example, "image/jpeg" and "audio/amr" are binary, while "text/plain" and null are
		// not.
		return aMimeType != null && (aMimeType.startsWith("image/") || aMimeType.startsWith("audio/"));
	}

	private BinaryMessageStore getBinaryStore() {
		if (mBinaryStore == null) {
			try {
				mBinaryStore = new BinaryMessageStore(mContext, Constants.CHAT_MESSAGES_CACHE_PATH);
			} catch (IOException e) {
				// Pictures and clips are then kept in memory only.
				Log.e(TAG, "getBinaryStore", e);
			}
		}
		return mBinaryStore;
	}

	private static byte[] readFile(String aPath) {
		final File file = new File(aPath);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is sized from the file length. The loop repeats because read may return
			// fewer bytes than asked, and it stops early at end of stream. A missing file throws
			// and gives null.
			final byte[] bytes = new byte[(int) file.length()];
			int offset = 0;
			int read;
			while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
				offset += read;
			}
			return bytes;
		} catch (IOException e) {
			Log.e(TAG, "readFile " + aPath, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "readFile", e);
				}
			}
		}
	}

	private static String toText(byte[] aBytes) {
		try {
			// UTF-8 is always supported in Java; the fallback uses the platform default charset.
			return new String(aBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(aBytes);
		}
	}

	private static byte[] toBytes(String aText) {
		try {
			return aText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return aText.getBytes();
		}
	}

	private void write(String aSql, Object[] aArgs) {
		try {
			// Failures are logged and swallowed, so callers such as markAllRead still return their
			// in-memory result.
			mDb.execSQL(aSql, aArgs);
		} catch (SQLException e) {
			Log.e(TAG, aSql, e);
		}
	}

	private void drop(String aTable) {
		try {
			// Binary payload files of the conversation go with it.
			final Cursor cursor = mDb.query(aTable, new String[] { DB_MESSAGE_COLUMNS.msg_data.name(), DB_MESSAGE_COLUMNS.msg_mime_type.name() },
											DB_MESSAGE_COLUMNS.msg_data + " IS NOT NULL", null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					// Indices 0 and 1 follow the projection order: data, then mime type.
					if (isBinary(cursor.getString(1))) {
						new File(cursor.getString(0)).delete();
					}
				}
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "drop " + aTable, e);
		}
		// The table is dropped and its MESSAGE_COLLECTION row deleted even if the file query
		// failed.
		write(String.format(DBOpenHelper.DB_DROP_TABLE_MESSAGE_FMT, aTable), new Object[0]);
		write("DELETE FROM " + DBOpenHelper.DB_TABLE_MESSAGE_COLLECTION + " WHERE " + DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name + " = ?",
			  new Object[] { aTable });
	}

	public synchronized MessageCollection getMessageCollection(Contactable aContactable) {
		// A conversation is created when none exists.
		return getMessageCollection(aContactable, true);
	}

	public synchronized MessageCollection getMessageCollection(Contactable aContactable, boolean aCreate) {
		final Conversation conversation = getConversation(aContactable, aCreate);
		return (conversation != null) ? conversation.mMessages : null;
	}

	public synchronized MessageData putMessage(MessageData aMessage, Contactable aContactable) {
		if (aMessage == null || aContactable == null) {
			return null;
		}
		final Conversation conversation = getConversation(aContactable, true);
		// The message is added in memory before the insert. If the insert fails, it keeps no row
		// id, and update then changes only memory.
		conversation.mMessages.add(aMessage);
		try {
			conversation.mRows.put(aMessage, mDb.insertOrThrow(conversation.mTable, null, toValues(aMessage)));
		} catch (SQLException e) {
			// Kept in memory for this session.
			Log.e(TAG, "putMessage", e);
		}
		return aMessage;
	}

	public synchronized MessageData update(MessageData aMessage, Contactable aContactable) {
		if (aMessage == null || aContactable == null) {
			return null;
		}
		// update never creates a conversation; an unknown one returns null.
		final Conversation conversation = getConversation(aContactable, false);
		if (conversation == null) {
			return null;
		}
		// The same object is found by identity. Otherwise an equal message in the collection is
		// looked for and given these fields; its other fields are kept.
		MessageData stored = conversation.mRows.containsKey(aMessage) ? aMessage : null;
		if (stored == null) {
			// Another object for the same message: the one stored is updated from it.
			for (MessageData message : conversation.mMessages.toArray()) {
				if (message.equals(aMessage)) {
					stored = message;
					stored.setStatus(aMessage.getStatus());
					stored.setRead(aMessage.isRead());
					stored.setLast(aMessage.isLast());
					stored.setContentType(aMessage.getMimeType());
					stored.setMessageBytes(aMessage.getMessageBytes());
					break;
				}
			}
		}
		if (stored == null) {
			return null;
		}
		// A null row means the message's insert failed, so only the in-memory object changed.
		final Long row = conversation.mRows.get(stored);
		if (row != null) {
			try {
				// toValues rewrites the whole row. A picture or clip is stored again when it is
				// now last or outgoing.
				mDb.update(conversation.mTable, toValues(stored), DB_MESSAGE_COLUMNS.msg_table_id + " = ?", new String[] { row.toString() });
			} catch (SQLException e) {
				Log.e(TAG, "update", e);
			}
		}
		return stored;
	}

	public synchronized void clear(Contactable aContactable) {
		final String key = getKey(aContactable);
		final Conversation conversation = mConversations.remove(key);
		// The table comes from the loaded conversation or, if it is not loaded, from the stored
		// map, so both maps lose the key.
		final String table = (conversation != null) ? conversation.mTable : mStoredTables.remove(key);
		if (table != null) {
			drop(table);
		}
		// Listeners are told only when the conversation was loaded in memory.
		if (conversation != null) {
			for (MessageCollectionFacadeListener listener : new ArrayList<MessageCollectionFacadeListener>(mListeners)) {
				listener.messageCollectionDestroyed(aContactable);
			}
		}
	}

	public synchronized void clean() {
		// A copy is iterated because clear removes entries from mConversations.
		for (Conversation conversation : new ArrayList<Conversation>(mConversations.values())) {
			clear(conversation.mParty);
		}
		// What is left in mStoredTables are tables never loaded; clear had no key to reach them.
		for (String table : mStoredTables.values()) {
			drop(table);
		}
		mStoredTables.clear();
		// All files of the binary store are deleted, creating the store first if needed.
		if (getBinaryStore() != null) {
			mBinaryStore.deleteAllFiles();
		}
	}

	public synchronized Contactable[] keys() {
		// Stored conversations whose party is now known are loaded first; those still unknown are
		// left out of the result.
		loadKnown();
		final Contactable[] keys = new Contactable[mConversations.size()];
		int i = 0;
		for (Conversation conversation : mConversations.values()) {
			// Order follows HashMap iteration and has no fixed meaning.
			keys[i++] = conversation.mParty;
		}
		return keys;
	}

	public synchronized int getNumberOfMessages() {
		loadKnown();
		int count = 0;
		for (Conversation conversation : mConversations.values()) {
			count += conversation.mMessages.size();
		}
		return count;
	}

	public synchronized int getNumberOfUnreadMessages(Contactable aContactable) {
		final Conversation conversation = getConversation(aContactable, false);
		// A conversation is never created here; an unknown party counts 0.
		return (conversation != null) ? conversation.mMessages.getUnreadMessages().length : 0;
	}

	public synchronized int getTotalUnreadMessages() {
		return countUnread(true, true);
	}

	public synchronized int getTotalGroupUnreadMessages() {
		return countUnread(true, false);
	}

	public synchronized int getTotalPrivateUnreadMessages() {
		return countUnread(false, true);
	}

	private int countUnread(boolean aGroups, boolean aPrivate) {
		loadKnown();
		int count = 0;
		for (Conversation conversation : mConversations.values()) {
			// Groups count when aGroups is set and contacts when aPrivate is set; for example,
			// getTotalGroupUnreadMessages passes true, false.
			if (conversation.mParty.isGroup() ? aGroups : aPrivate) {
				count += conversation.mMessages.getUnreadMessages().length;
			}
		}
		return count;
	}

	public void subscribe(MessageCollectionFacadeListener aListener) {
		// Membership uses equals, so a listener equal to one already subscribed is not added
		// twice.
		if (!mListeners.contains(aListener)) {
			mListeners.add(aListener);
		}
	}

	public void unsubscribe(MessageCollectionFacadeListener aListener) {
		mListeners.remove(aListener);
	}
}
