/*
 * Manages the SQLite database norverex.db through Android's SQLiteOpenHelper. onCreate builds only
 * the MESSAGE_COLLECTION table, whose rows name the message tables that are built from
 * DB_CREATE_TABLE_MESSAGE_FMT. onOpen turns off synchronous writes each time the database is
 * opened. When the stored version is older than DATABASE_VERSION, onUpgrade reads every table name
 * from MESSAGE_COLLECTION, drops those tables, drops MESSAGE_COLLECTION itself and then calls
 * onCreate, so stored messages are discarded rather than migrated.
 */
package com.norverex.android.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Keeps norverex.db. MESSAGE_COLLECTION lists the message tables by name, so onUpgrade can find
 * and drop each one.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = DBOpenHelper.class.getSimpleName();
	
	private static final String DATABASE_NAME = "norverex.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
	 * every message table listed in MESSAGE_COLLECTION along with its rows.
	 */
	private static final int DATABASE_VERSION = 8;
	
	//
	// MESSAGE COLLECTION table
	//
	
	public static final String DB_TABLE_MESSAGE_COLLECTION = "MESSAGE_COLLECTION";
	
	/**
	 * Declared in the same order as the columns of DB_CREATE_TABLE_MESSAGE_COLLECTION. onUpgrade
	 * uses ordinal() as the column index, so reordering either the constants or the columns breaks
	 * that lookup.
	 */
	public enum DB_MESSAGE_COLLECTION_COLUMNS {
		msg_col_table_id,
		msg_col_table_name,
		msg_col_chat_party_id,
		msg_col_chat_party_bridge_id,
		msg_col_flags 
	};
	
	
	private static final String DB_DROP_TABLE_MESSAGE_COLLECTION = 
			"DROP TABLE IF EXISTS "+ DB_TABLE_MESSAGE_COLLECTION;
	
	private static final String DB_CREATE_TABLE_MESSAGE_COLLECTION = 
    	"CREATE TABLE "+
    	DB_TABLE_MESSAGE_COLLECTION + " (" +
    	DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_id + " INTEGER PRIMARY KEY, " + 
    	DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name + " TEXT UNIQUE NOT NULL, " + 
    	DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_id + " INTEGER NOT NULL, " +
    	DB_MESSAGE_COLLECTION_COLUMNS.msg_col_chat_party_bridge_id + " INTEGER, " +
    	DB_MESSAGE_COLLECTION_COLUMNS.msg_col_flags + " INTEGER NOT NULL" +
    	");" ;
	
	
	//
	// MESSAGES table
	//
    public static final String DB_DROP_TABLE_MESSAGE_FMT = 
			"DROP TABLE IF EXISTS %s";

    /**
     * The %s placeholder takes a message table's name, and IF NOT EXISTS makes creating a table
     * that already exists a no-op. The columns follow the order of DB_MESSAGE_COLUMNS, so a
     * constant's ordinal() equals its column index when all columns are selected.
     */
    public static final String DB_CREATE_TABLE_MESSAGE_FMT = 
        	"CREATE TABLE IF NOT EXISTS %s (" + 
        	DB_MESSAGE_COLUMNS.msg_table_id + " INTEGER PRIMARY KEY, " + 
        	DB_MESSAGE_COLUMNS.msg_time_stamp + " INTEGER NOT NULL, " + 
        	DB_MESSAGE_COLUMNS.msg_norverex_id + " INTEGER, " +
        	DB_MESSAGE_COLUMNS.msg_source_type + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_data + " TEXT, " + 
        	DB_MESSAGE_COLUMNS.msg_total_size + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_mime_type + " TEXT, " + 
        	DB_MESSAGE_COLUMNS.msg_advert_url + " TEXT, " + 
        	DB_MESSAGE_COLUMNS.msg_source_id + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_source_bridge_id + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_target_id + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_target_bridge_id + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_flags + " INTEGER, " + 
        	DB_MESSAGE_COLUMNS.msg_status + " INTEGER NOT NULL, " +
        	DB_MESSAGE_COLUMNS.msg_advert_impression_id + " TEXT" +
        	");" ;
	
	public enum DB_MESSAGE_COLUMNS {
		msg_table_id,
		msg_time_stamp,
		msg_norverex_id,
		msg_source_type,
		msg_data,
		msg_total_size,
		msg_mime_type,
		msg_advert_url,
		msg_source_id,
		msg_source_bridge_id,
		msg_target_id,
		msg_target_bridge_id,
		msg_flags,
		msg_status,
		msg_advert_impression_id
	};

    /**
     * With synchronous=off, SQLite does not wait for data to reach the disk. This speeds up
     * writes, but committed data can be lost or the file corrupted if the device loses power.
     */
    private static final String DB_OPTIMIZATION_SQL = "PRAGMA synchronous=off;";

	public DBOpenHelper(Context aContext) {
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase aDbIn) {
		try {
			// The message collection table will always be created.
			aDbIn.execSQL(DB_CREATE_TABLE_MESSAGE_COLLECTION);
		} catch (SQLException aExIn) {
			Log.e(TAG, "onCreate error", aExIn);
		}
	} // end of onCreate()

    @Override
    public void onOpen(SQLiteDatabase aDb) {
		try {
            aDb.execSQL(DB_OPTIMIZATION_SQL);
		} catch (SQLException aExIn) {
			Log.e(TAG, "onOpen", aExIn);
		}
    }

	@Override
	public void onUpgrade(SQLiteDatabase aDbIn, int aOldVersion, int aNewVersion) {
		
		try {
			// A null projection returns every column in table order, so
			// msg_col_table_name.ordinal(), which is 1, addresses the table-name column.
			Cursor lMsgCollection = aDbIn.query(DB_TABLE_MESSAGE_COLLECTION, null, null, null, null, null, null);
			try {
				if (lMsgCollection != null && lMsgCollection.getCount() > 0) {
					if (lMsgCollection.moveToFirst()) {
						do {
							String lMsgTableName = lMsgCollection.getString(DB_MESSAGE_COLLECTION_COLUMNS.msg_col_table_name.ordinal());
							// Rows with a null or empty name are skipped because there is no table
							// to drop.
							if (!TextUtils.isEmpty(lMsgTableName)) {
								aDbIn.execSQL("DROP TABLE IF EXISTS " + lMsgTableName);
							}
						} while (lMsgCollection.moveToNext()); // while
					} // if
				} // if
			} catch(SQLException aExIn) {
				Log.e(TAG, "onUpgrade error", aExIn);
			} finally {
				lMsgCollection.close();
				// Placed in finally so that MESSAGE_COLLECTION is dropped even when dropping one
				// of the listed tables threw. onCreate then rebuilds it empty.
				aDbIn.execSQL(DB_DROP_TABLE_MESSAGE_COLLECTION);
			}
			
			// Finally, create the new database
			onCreate(aDbIn);
		} catch (SQLException aExIn) {
			Log.e(TAG, "onUpgrade error", aExIn);
		}
		
	} // end of onUpgrade
	
} // end of DBOpenHelper
