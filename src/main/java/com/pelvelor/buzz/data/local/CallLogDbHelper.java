package com.pelvelor.buzz.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvelor.buzz.model.CallRecord;

import java.util.ArrayList;

/**
 * The call log, kept in the table "call_log" of "calllog.db": one row per placed call.
 */
public class CallLogDbHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "calllog.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_CALL_LOG = "call_log";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NUMBER = "number";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TIME = "time";

    public CallLogDbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_CALL_LOG + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NUMBER + " TEXT, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only version 1 exists so far.
    }

    /**
     * Adds one call. The values go in as bound parameters, never as SQL text.
     */
    public void insertCall(CallRecord record)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NUMBER, record.number);
        values.put(COLUMN_NAME, record.name);
        values.put(COLUMN_TIME, record.time);
        getWritableDatabase().insert(TABLE_CALL_LOG, null, values);
    }

    /**
     * Every call in the log, newest first (by time, then by insertion order).
     */
    public ArrayList<CallRecord> readCalls()
    {
        ArrayList<CallRecord> calls = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_CALL_LOG,
                new String[]{COLUMN_NUMBER, COLUMN_NAME, COLUMN_TIME},
                null, null, null, null,
                COLUMN_TIME + " DESC, " + COLUMN_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                calls.add(new CallRecord(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return calls;
    }
}
