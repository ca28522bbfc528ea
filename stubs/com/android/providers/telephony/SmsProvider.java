/*
 * Stand-in for Android's SMS provider (authority "sms"), which Robolectric lacks. It keeps its
 * messages in memory, answers queries of content://sms with the columns asked for (all when none
 * are), and takes inserts: into content://sms/inbox as type 1, each address in a thread of its own.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "thread_id", "address", "person", "date", "body", "type", "read"};

    private final List<ContentValues> messages = new ArrayList<>();
    private final Map<String, Integer> threads = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sortOrder are ignored here, so every message comes back in
        // insertion order; Android's SMS provider applies them.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues message : messages) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(message.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues message = new ContentValues(values);
        if ("inbox".equals(uri.getLastPathSegment())) {
            message.put("type", 1);
        }
        String address = message.getAsString("address");
        if (!threads.containsKey(address)) {
            threads.put(address, threads.size() + 1);
        }
        message.put("thread_id", threads.get(address));
        message.put("_id", messages.size() + 1);
        messages.add(message);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), messages.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, unlike Android's provider, which updates matching rows.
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
}
