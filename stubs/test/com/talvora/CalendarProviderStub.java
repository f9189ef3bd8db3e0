// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
// lacks. Calendars, events and reminders are kept in SQLite. Tests register it with
// Robolectric.setupContentProvider; it is no part of the app.
package com.talvora;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStub extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, "
                        + CalendarContract.Calendars.ACCOUNT_NAME + ", " + CalendarContract.Calendars.ACCOUNT_TYPE + ", "
                        + CalendarContract.Calendars.NAME + ", " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + ", "
                        + CalendarContract.Calendars.CALENDAR_COLOR + ", " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ", "
                        + CalendarContract.Calendars.OWNER_ACCOUNT + ", " + CalendarContract.Calendars.VISIBLE + ", "
                        + CalendarContract.Calendars.SYNC_EVENTS + ")");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, "
                        + CalendarContract.Events.DTSTART + ", " + CalendarContract.Events.DTEND + ", "
                        + CalendarContract.Events.TITLE + ", " + CalendarContract.Events.DESCRIPTION + ", "
                        + CalendarContract.Events.EVENT_TIMEZONE + ", " + CalendarContract.Events.CALENDAR_ID + ")");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, "
                        + CalendarContract.Reminders.EVENT_ID + ", " + CalendarContract.Reminders.METHOD + ", "
                        + CalendarContract.Reminders.MINUTES + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts with no checks, whereas the real provider refuses calendars added without the
        // sync-adapter query parameter and events lacking a time zone or end.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This and delete below change nothing and return 0; the real provider changes the
        // matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }
}
