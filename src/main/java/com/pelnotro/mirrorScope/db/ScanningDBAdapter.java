/*
 * Stores one row per image in the SQLite table scanning_image_data: case mark, doctor id, MD5,
 * index, file path, a scanning-or-shot kind, rate and status, all as text. A caller builds the
 * adapter and calls open() to get the writable database. It then uses the insert, query, update
 * and delete methods, and finally calls close(). Every data method uses db, which is null until
 * open(). The filtered queries return cursors already moved to the first row, and the caller must
 * close every cursor.
 */
package com.pelnotro.mirrorScope.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScanningDBAdapter {
 
    static final String KEY_PATHMARK = "pathMark";
    static final String KEY_DOCTORID = "doctorId";
	static final String KEY_IMAGEMD5 = "imageMd5";
	static final String KEY_IMAGEINDEX = "imageIndex";
	static final String KEY_FILEPATH = "filePath";
	static final String KEY_SCANNINGORSHOT = "scanningOrShot";
	static final String KEY_RATE = "rate";
	static final String KEY_STATUS = "status";
	static final String KEY_ROWID = "_id";
 
    static final String TAG = "ScanningDBAdapter";
 
    static final String DATABASE_NAME = "Scanning_db";
    static final String DATABASE_TABLE = "scanning_image_data";
    static final int DATABASE_VERSION = 1;
 
    /**
     * Every column except _id is NOT NULL, so passing null for any value makes the write fail.
     */
    static final String DATABASE_CREATE =
        "create table "+DATABASE_TABLE+"( "+KEY_ROWID+" integer primary key autoincrement, "+KEY_PATHMARK+" text not null, "
        +KEY_DOCTORID+" text not null, "
        +KEY_IMAGEMD5+" text not null, "+KEY_IMAGEINDEX+" text not null, "
        +KEY_FILEPATH+" text not null, "+KEY_SCANNINGORSHOT+" text not null, "+KEY_RATE+" text not null, "+KEY_STATUS+" text not null);";
 
    final Context context; 
 
    DatabaseHelper DBHelper;
    SQLiteDatabase db;
 
    public ScanningDBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
         
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context)
        {
            // Version 1; raising DATABASE_VERSION makes the helper call onUpgrade on the next
            // open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
            
			// A failed CREATE is only printed, so the helper still treats the database as created
			// and later queries fail on the missing table.
			try {
				db.execSQL(DATABASE_CREATE);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
 
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.wtf(TAG, "Upgrading database from version " + oldVersion 
                    + "to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS contacts");
            onCreate(db);
        }
    }     
    
    //---opens the database---
    public ScanningDBAdapter open() throws SQLException 
    {
        // Creates the file and runs onCreate on first use; returns this so a caller can write new
        // ScanningDBAdapter(ctx).open().
        db = DBHelper.getWritableDatabase();
        return this;
    }
 
    //---closes the database---    
    public void close() 
    {
        // Closes the helper's database, but db still points at it, so call open() again before any
        // further query.
        DBHelper.close();
    }
     
    //---inserts a record into the database---
	public long insertImage(String pathMark, String doctorId,
			String imageMd5, String imageIndex, String filePath,
			String scanningOrShot, String rate, String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PATHMARK, pathMark);
		initialValues.put(KEY_DOCTORID, doctorId);
		initialValues.put(KEY_IMAGEMD5, imageMd5);
		initialValues.put(KEY_IMAGEINDEX, imageIndex);
		initialValues.put(KEY_FILEPATH, filePath);
		initialValues.put(KEY_SCANNINGORSHOT, scanningOrShot);
		initialValues.put(KEY_RATE, rate);
		initialValues.put(KEY_STATUS, status);
		// Returns the new _id, or -1 when the insert fails, e.g. on a null value.
		return db.insert(DATABASE_TABLE, null, initialValues);
	}
 
    //---deletes a particular record---
    public boolean deleteImage(long rowId) 
    {
        // True only when a row with that _id existed and was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }
 
    //---retrieves all the records---
    public Cursor getAllImages() 
    {
        // Unfiltered and unordered, and unlike the other queries this cursor is not moved to its
        // first row.
        return db.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
        		KEY_PATHMARK,
        		KEY_DOCTORID,
        		KEY_IMAGEMD5,
        		KEY_IMAGEINDEX,
        		KEY_FILEPATH,
        		KEY_SCANNINGORSHOT,
        		KEY_RATE,
        		KEY_STATUS}, 
                null, 
                null, 
                null, 
                null, 
                null);
    }
 
    //---根据病例编号查找数据---
	public Cursor getAllImagesByPathMark(final String pathMark) {
		// distinct is set, but _id is unique, so no rows are merged. A null pathMark becomes the
		// text "null" through String.valueOf.
		final Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_PATHMARK,
						KEY_DOCTORID,
						KEY_IMAGEMD5,
						KEY_IMAGEINDEX,
						KEY_FILEPATH,
						KEY_SCANNINGORSHOT,
						KEY_RATE,
						KEY_STATUS	}, KEY_PATHMARK + "=?",
						new String[] { String.valueOf(pathMark) }, null, null, null, null);
		// moveToFirst returns false on an empty result, and the cursor is still returned, so
		// callers should check getCount.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
    
	//---根据病例编号和扫描型查找数据---
	public Cursor getAllImagesByPathMarkAndScanning(final String pathMark) {
		final Cursor mCursor = db
				.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_PATHMARK,
						KEY_DOCTORID,
						KEY_IMAGEMD5,
						KEY_IMAGEINDEX,
						KEY_FILEPATH,
						KEY_SCANNINGORSHOT,
						KEY_RATE,
						KEY_STATUS	},
						KEY_PATHMARK + "=? and "+KEY_SCANNINGORSHOT+"=1",
						new String[] { String.valueOf(pathMark) }, null, null,
						null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---根据状态查找数据---
	public Cursor getAllImagesByStatus(final String status) {
		final Cursor mCursor = db
				.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_PATHMARK,
						KEY_DOCTORID,
						KEY_IMAGEMD5,
						KEY_IMAGEINDEX,
						KEY_FILEPATH,
						KEY_SCANNINGORSHOT,
						KEY_RATE,
						KEY_STATUS	},
						KEY_STATUS + "=?",
						new String[] { String.valueOf(status) }, null, null,
						null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//---根据病例编号和拍摄型查找数据---
	public Cursor getAllImagesByPathMarkAndSHOT(final String pathMark) {
		final Cursor mCursor = db
				.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_PATHMARK,
						KEY_DOCTORID,
						KEY_IMAGEMD5,
						KEY_IMAGEINDEX,
						KEY_FILEPATH,
						KEY_SCANNINGORSHOT,
						KEY_RATE,
						KEY_STATUS	},
						KEY_PATHMARK + "=? and "+KEY_SCANNINGORSHOT+"=2",
						new String[] { String.valueOf(pathMark) }, null, null,
						null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
    //---retrieves a particular record---
	public Cursor getImage(final long rowId) throws SQLException {
		final Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_PATHMARK, KEY_DOCTORID,
				KEY_IMAGEMD5, KEY_IMAGEINDEX, KEY_FILEPATH,
				KEY_SCANNINGORSHOT, KEY_RATE, KEY_STATUS }, KEY_ROWID
				+ "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
 
    //---updates a record---
    public boolean updateImage(long rowId, String pathMark, String doctorId,
			String imageMd5, String imageIndex, String filePath,
			String scanningOrShot, String rate, String status) {
		// Overwrites all eight columns, so the caller must pass the current values of any column
		// it keeps.
		ContentValues args = new ContentValues();
		args.put(KEY_PATHMARK, pathMark); 
		args.put(KEY_DOCTORID, doctorId); 
		args.put(KEY_IMAGEMD5, imageMd5); 
		args.put(KEY_IMAGEINDEX, imageIndex); 
		args.put(KEY_FILEPATH, filePath); 
		args.put(KEY_SCANNINGORSHOT, scanningOrShot); 
		args.put(KEY_RATE, rate); 
		args.put(KEY_STATUS, status); 
		return db.update(DATABASE_TABLE, args,
				KEY_ROWID + "=" + rowId, null) > 0;
	}
    
    //---updates the status of records with the given file path---
    public boolean updateImageByFilePath(String filePath, String status) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_STATUS, status); 
    	// Changes status on every row with that path, not just one; returns true when at least one
    	// row changed.
    	return db.update(DATABASE_TABLE, args,
    			KEY_FILEPATH + "=?", new String[] { String.valueOf(filePath) }) > 0;
    }
}
