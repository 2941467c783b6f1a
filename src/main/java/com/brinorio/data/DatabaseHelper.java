package com.brinorio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device database: table objects (id, type, data = a serialized Message.Item) and table queue,
 * the outgoing messages in the order they were added.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "data.db", null, 1);
        this.context = context;
    }

    /**
     * One helper per application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE objects (id TEXT PRIMARY KEY, type TEXT NOT NULL, data BLOB NOT NULL)");
        db.execSQL("CREATE INDEX objects_type ON objects (type)");
        db.execSQL("CREATE TABLE queue (seq INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes every stored object and every queued message.
     */
    public static void purgeAll(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.delete("objects", null, null);
        db.delete("queue", null, null);
    }

    /**
     * Adds a message at the end of the queue.
     */
    public void enqueue(byte[] data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().insertOrThrow("queue", null, values);
    }

    /**
     * The oldest queued message, or null when the queue is empty.
     */
    public byte[] peek() {
        Cursor cursor = getReadableDatabase().query("queue", new String[] {"data"}, null, null, null, null, "seq", "1");
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the oldest queued message.
     */
    public void remove() {
        getWritableDatabase().execSQL("DELETE FROM queue WHERE seq = (SELECT MIN(seq) FROM queue)");
    }

    public int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "queue");
    }
}
