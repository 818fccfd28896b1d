/*
 * Stores SDK events in one SQLite table through a single process-wide helper. insertSdkEvent
 * queues writes on a background thread, getAllSdkEvents reads every row back into SdkEvent
 * objects, and deleteMultipleSdkEvents removes rows by event id. Each access holds the helper's
 * monitor and closes the database afterwards, so reads, deletes and queued inserts never overlap.
 * Failures are logged and swallowed, so callers get an empty or partial list, or no delete,
 * instead of an exception.
 */
package com.brisario.mobileprotect.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import utrsh.V;

public class MobileProtectDbHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = null;
    private static final int DATABASE_VERSION = 0;
    private static final String KEY_EVENT_CONTEXT = null;
    private static final String KEY_EVENT_ID = null;
    private static final String KEY_EVENT_TIMESTAMP = null;
    private static final String KEY_EVENT_TYPE = null;
    private static final String TABLE_SDK_EVENT = null;

    /**
     * There is one worker thread, so inserts run in the order they were queued.
     */
    private final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();
    private static MobileProtectDbHandler mpDbHandlerInstance;

    // Static fields are populated at runtime
    static {
        V.a(MobileProtectDbHandler.class, 91);
    }

    /**
     * Creates the single instance lazily under the class lock and keeps the application context,
     * so no activity is held beyond its life.
     */
    public static synchronized MobileProtectDbHandler getInstance(Context context) {
        if (mpDbHandlerInstance == null) {
            mpDbHandlerInstance = new MobileProtectDbHandler(context.getApplicationContext());
        }
        return mpDbHandlerInstance;
    }

    private MobileProtectDbHandler(Context context) {
        // The schema version passed here is 1, so onUpgrade runs only for an existing database
        // file made with a lower version. A null cursor factory selects the default cursors.
        super(context, V.a(2214), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String CREATE_SDK_EVENTS_TABLE = V.a(2228);

        db.execSQL(CREATE_SDK_EVENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(V.a(2229));
        // onCreate runs after that statement, so an upgrade ends with the same table creation as a
        // fresh install.
        onCreate(db);
    }

    /**
     * This method's lock covers only the queuing. It returns before the row is written, so a
     * getAllSdkEvents call made right after may not see the event.
     */
    synchronized void insertSdkEvent(SdkEvent sdkEvent) {
        databaseWriteExecutor.execute(() -> {
            // The database is closed after each insert, so the insert holds the helper's lock, as
            // the reads and deletes do, and none closes the shared database under another. A
            // failure is only logged, so a dropped event is not reported to the caller.
            synchronized (this) {
                try (SQLiteDatabase db = this.getWritableDatabase()) {
                    ContentValues values = new ContentValues();
                    values.put(V.a(2220), sdkEvent.getEventId());
                    values.put(V.a(2221), sdkEvent.getEventTimeStamp());
                    values.put(V.a(2222), sdkEvent.getEventType());
                    values.put(V.a(2223), sdkEvent.getEventContext().getEventContextJson().toString());
                    db.insert(V.a(2224), null, values);
                } catch (Exception e) {
                    Log.d(V.a(2225), e.getMessage());
                }
            }
        });
    }

    public synchronized List<SdkEvent> getAllSdkEvents() {
        List<SdkEvent> sdkEventList = new ArrayList<>();

        String selectQuery = V.a(2218);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getWritableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false when the result is empty, and the empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    SdkEvent sdkEvent = new SdkEvent();
                    sdkEvent.setEventId(cursor.getString(0));
                    // Columns are read by position: id, timestamp text parsed to long, type,
                    // context JSON. A non-numeric timestamp or malformed JSON throws and ends the
                    // loop, and the rows read so far are returned.
                    sdkEvent.setEventTimeStamp(Long.parseLong(cursor.getString(1)));
                    sdkEvent.setEventType(cursor.getString(2));
                    JSONObject eventContextJson = new JSONObject(cursor.getString(3));
                    sdkEvent.setEventContext(EventContext.getEventContextFromJson(eventContextJson));

                    sdkEventList.add(sdkEvent);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.d(V.a(2219), e.getMessage());
        } finally {
            // The cursor and database are closed even after an exception, and the null checks
            // cover a failure before either was opened.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return sdkEventList;
    }

    public synchronized void deleteMultipleSdkEvents(List<SdkEvent> sdkEvents) {
        SQLiteDatabase db = null;
        try {
            int numEvents = sdkEvents.size();
            String[] eventIds = new String[numEvents];
            // The ids are collected in list order and bound as arguments to the placeholders, so
            // they are never spliced into the SQL text.
            for (int eventIndex = 0; eventIndex < numEvents; eventIndex++) {
                eventIds[eventIndex] = sdkEvents.get(eventIndex).getEventId();
            }

            db = this.getWritableDatabase();
            db.execSQL(V.a(2215) +
                    makePlaceholders(numEvents) + V.a(2216), eventIds);
        } catch (Exception e) {
            Log.d(V.a(2217), e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Builds one bind marker per id. For len 3 it appends the first piece once and the second
     * piece twice, matching the three entries in eventIds.
     */
    String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append(V.a(2226));
        for (int i = 1; i < len; i++) {
            sb.append(V.a(2227));
        }
        return sb.toString();
    }
}
