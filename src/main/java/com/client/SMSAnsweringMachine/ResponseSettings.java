/*
 * Holds one auto-response settings record (phone, on/off flag, custom message, last response time)
 * and persists it through a static DBAdapter shared by all instances, which wraps one SQLite
 * table. init must run first to create and open the adapter. update and save each write the fields
 * and then close the database, so another write needs open() or init() before it. setFromCursor
 * copies the current row of a cursor, such as the one getSettings returns already positioned on
 * the first match.
 */
package com.client.SMSAnsweringMachine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ResponseSettings {

    private static final String TAG = "ResponseSettings";
    /**
     * Created once by init and reused after that; any instance method called before init throws
     * NullPointerException here.
     */
    public static DBAdapter mDBAdapter = null;

	public String mPhoneNumber;
	public boolean mAutoRespondOn;
	public String mCustomMessage;
	public String mLastTimeResponse;
	public void loadResponseSettings() { };
	public void saveResponseSettings() { };
	
	/**
	 * Repeated calls keep the existing adapter but open its database again.
	 */
	public static void init(Context ctx) {
        if (mDBAdapter == null) {
            mDBAdapter = new DBAdapter(ctx);
        }
        
        mDBAdapter.open();
    }
	
	public void open() {
		mDBAdapter.open();
	}
	public void update() {
		// Rows are matched by phone number, so every row with this number is overwritten. If none
		// matches, nothing is written, and the database is closed either way.
		mDBAdapter.updateSettingsRecord(mPhoneNumber, mAutoRespondOn, mCustomMessage, mLastTimeResponse);
		mDBAdapter.close();
	}
    public void save() {
		// Inserts unconditionally, so saving twice for the same number leaves two rows.
		mDBAdapter.insertSettingsRecord( mPhoneNumber, mAutoRespondOn, mCustomMessage, mLastTimeResponse);
		mDBAdapter.close();
	}
    /**
     * Reads whichever row the cursor is on now; a null cursor leaves all fields unchanged.
     */
    public void setFromCursor( Cursor fromCursor ) {
    	if( fromCursor != null ) {
			mPhoneNumber = fromCursor.getString(fromCursor.getColumnIndex(DBAdapter.DATABASE_PHONE));
			mCustomMessage = 	fromCursor.getString(fromCursor.getColumnIndex(DBAdapter.DATABASE_CUSTOM_MESSAGE));
			// The flag is stored from a Boolean, so SQLite holds 1 or 0, and any nonzero value
			// reads back as on: 1 gives true, 0 gives false.
			mAutoRespondOn = fromCursor.getInt(fromCursor.getColumnIndex(DBAdapter.DATABASE_AUTORESPONSEONOFF)) != 0;
			mLastTimeResponse = 	fromCursor.getString(fromCursor.getColumnIndex(DBAdapter.DATABASE_LAST_RESPONSE_TIME));
    	}
    }

	static class DBAdapter {

	    public static final String KEY_ROWID = "_id";
	    public static final String DATABASE_PHONE = "phone";
	    public static final String DATABASE_CUSTOM_MESSAGE = "custommessage";
	    public static final String DATABASE_AUTORESPONSEONOFF = "autoresponseonoff";
	    /**
	     * These names are part of the stored schema. onCreate only runs for a new database, so
	     * renaming a column also needs a DATABASE_VERSION change.
	     */
	    public static final String DATABASE_LAST_RESPONSE_TIME = "lastreponsetime";
	    public static final String DATABASE_TABLE = "messages";

	    private static final String DATABASE_CREATE =
	          "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
	          + DATABASE_AUTORESPONSEONOFF + " text not null, "
	          + DATABASE_CUSTOM_MESSAGE + " text not null, "
	          + DATABASE_PHONE + " text not null, "
	          + DATABASE_LAST_RESPONSE_TIME+ " text not null);";
	    
	    public static final String DATABASE_NAME = "smsansweringmachine";
	    /**
	     * Raising this makes onUpgrade drop and recreate the table, which discards every saved
	     * record.
	     */
	    public static final int DATABASE_VERSION = 2;

	    /**
	     * Set by open(). Only deleteAllSettingsRecords and getAllSettingsRecords reopen it when it
	     * is closed; the other methods expect it to be open already.
	     */
	    private SQLiteDatabase mDB;

	    private SQLiteOpenDatabaseHelper mDBOpenHelper;
	    
	    /**
	     * Only creates the helper; no database file is opened until open() or a lazy reopen.
	     */
	    DBAdapter(Context context) {
	    	if (mDBOpenHelper == null) {
	    		mDBOpenHelper = new SQLiteOpenDatabaseHelper(context);
	    	}
	    }
	    
	    private class SQLiteOpenDatabaseHelper extends SQLiteOpenHelper {

	        SQLiteOpenDatabaseHelper(Context context) {
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }

	        @Override
	        public void onCreate(SQLiteDatabase db) {
	            // SQLiteOpenHelper calls this only when the database file does not exist yet.
	            db.execSQL(DATABASE_CREATE);
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion,
	                              int newVersion) {
	        	Log.w(TAG, "Upgrading database from version " + oldVersion
	            	          + " to " + newVersion
	            	          + ", which will destroy all old data");
	            	      // All existing rows are lost on any version increase; nothing is
	            	      // migrated.
	            	      db.execSQL("DROP TABLE IF EXISTS messages");
	            	      onCreate(db);

	        }
	    }

	    /**
	     * Opens the database
	     * @return an instance of the database
	     * @throws SQLException
	     */
	    public DBAdapter open() throws SQLException {
	    	// open the database for writing
	        Log.d(TAG, "open");
	        // The first call creates the database or runs onUpgrade, if the stored version is
	        // older.
	        mDB = mDBOpenHelper.getWritableDatabase();
	        
	        return this;
	    }

	    /**
	     * Closes the database.
	     */
	    public void close() {
	        Log.d(TAG, "close");
	        mDB.close();
	    }

	    /**
	     * Unlike most methods, this one reopens the database itself, so it works after close().
	     * The where clause "1" matches every row, and the return value is the number of rows
	     * removed.
	     */
	    public int deleteAllSettingsRecords( Context context ) {
	    	if( mDB == null ) {
	    		if (mDBOpenHelper == null) {
	    			mDBOpenHelper = new SQLiteOpenDatabaseHelper(context);
	    		}
	    		mDB = mDBOpenHelper.getWritableDatabase();
	    	}
	    	if( !mDB.isOpen() ) {
	    		mDB = mDBOpenHelper.getWritableDatabase();
	    	}
	        return mDB.delete(DATABASE_TABLE, "1", null);
	    }
	    
	    public void updateSettingsRecord(String phoneNumber, Boolean autoResponseOnOff, String customMessage, String lastTimeResponse) {
	    	ContentValues updateSettings = new ContentValues();
    		updateSettings.put(DATABASE_PHONE, phoneNumber);
	    	updateSettings.put(DATABASE_AUTORESPONSEONOFF, autoResponseOnOff);
	    	updateSettings.put(DATABASE_CUSTOM_MESSAGE, customMessage);
	    	updateSettings.put(DATABASE_LAST_RESPONSE_TIME, lastTimeResponse);
	    	
	    	// The count of affected rows is ignored, and no insert follows when zero rows match.
	    	mDB.update(DATABASE_TABLE, updateSettings, DATABASE_PHONE + "=?", new String[] {phoneNumber});
	    }
	    
	    /**
	     * Insert a new settings record into the database.
	     * returns the row ID of the inserted row, or -1 if an error occurred
	     */
	    public long insertSettingsRecord(String phoneNumber, Boolean autoResponseOnOff, String customMessage, String lastTimeResponse) {
	    	Log.d( TAG, "insertAutoResponse - Start");

	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put(DATABASE_PHONE, phoneNumber);
	        initialValues.put(DATABASE_AUTORESPONSEONOFF, autoResponseOnOff);
	        initialValues.put(DATABASE_CUSTOM_MESSAGE, customMessage);
	        initialValues.put(DATABASE_LAST_RESPONSE_TIME, lastTimeResponse);

	        // insert returns -1 on failure instead of throwing.
	        long retVal = mDB.insert(DATABASE_TABLE, null, initialValues);
	        Log.d( TAG, "insertAutoResponse - End");
	        return retVal;
	    }

	    /**
	     * Delete the settings record for a phone number from the database.
	     * returns true if at least one row was deleted
	     */
	    public boolean deleteSettingsRecord(String phoneNumber ) {
	    	Log.d( TAG, "deleteMessage - Start");

	        // This is true when one or more rows for the number were removed; duplicates are all
	        // deleted together.
	        boolean retVal =  mDB.delete(DATABASE_TABLE, DATABASE_PHONE + "=?", new String[] {phoneNumber}) > 0;
	        Log.d( TAG, "deleteMessage - End");
	        return retVal;
	    }

	    /**
	     * Returns a Cursor to all autoresponder records
	     */
	    public Cursor getAllSettingsRecords() {
	    	Log.d( TAG, "getAllRecords - Start");
	    	// Reopens after close(), so this works after update or save have closed the database.
	    	if (!mDB.isOpen()) {
	    		mDB = mDBOpenHelper.getWritableDatabase();
	    	}
	    	// There is no selection or ordering, so every row comes back in table order.
	    	Cursor retCursor =  mDB.query(DATABASE_TABLE, new String[] {
    				KEY_ROWID,
    				DATABASE_PHONE,
    				DATABASE_AUTORESPONSEONOFF,
	                DATABASE_CUSTOM_MESSAGE,
	                DATABASE_LAST_RESPONSE_TIME
	        	}, null, null, null, null, null);
	    	Log.d( TAG, "getAllRecords - End");
	    	return retCursor;
	    }

	    /**
	     * Returns a cursor to a auto respond / custom message record
	     */
	    public Cursor getSettings(String from ) throws SQLException {

	    	Log.d( TAG, "getAutoResponse - Start");

	    	Cursor mCursor =
	                mDB.query(DATABASE_TABLE, new String[] {
	                		KEY_ROWID,
	                		DATABASE_PHONE,
	                		DATABASE_AUTORESPONSEONOFF,
		                    DATABASE_CUSTOM_MESSAGE,
		                    DATABASE_LAST_RESPONSE_TIME
	                    	}, DATABASE_PHONE + "=?", new String[] {from},
	                    		null, null, null, null);
	        if (mCursor != null) {
	        	// The cursor is moved to the first match so callers can read it directly. With no
	        	// match it stays empty, and the false return of moveToFirst is ignored.
	        	mCursor.moveToFirst();
	        }
	        Log.d( TAG, "getAutoResponse - End");
	        return mCursor;
	    }
	}
}
