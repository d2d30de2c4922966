/*
 * A content provider that tests register under one authority at a time. Its rows live in a static
 * list that register empties, so rows must be added after registering. query builds a MatrixCursor
 * holding only the requested columns, in insertion order.
 */
package com.dravilix.video.caller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's contacts and media providers: serves the rows a test adds, and for a
 * phone lookup only those whose "number" is the looked-up one.
 */
public class RowsProvider extends ContentProvider {

	public static final List<Map<String, String>> ROWS = new ArrayList<Map<String, String>>();

	public static void register(String authority) {
		ROWS.clear();
		Robolectric.setupContentProvider(RowsProvider.class, authority);
	}

	/** Adds a row given as column, value, column, value... */
	public static void add(String... columnsAndValues) {
		Map<String, String> row = new HashMap<String, String>();
		// Expects an even count: a trailing column with no value throws
		// ArrayIndexOutOfBoundsException at i + 1, and a repeated column keeps its last value.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		ROWS.add(row);
	}

	public static void addContact(String id, String name, String number) {
		// The column names match ContactsContract's _id, lookup and display_name, and the phone
		// lookup's number.
		add("_id", id, "lookup", "key" + id, "display_name", name, "number", number);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Selection, arguments and sort order are ignored; for a path such as
		// /phone_lookup/5550142, only rows whose number equals 5550142 are kept.
		boolean lookup = uri.getPath().startsWith("/phone_lookup/");
		for (Map<String, String> row : ROWS) {
			if (lookup && !uri.getLastPathSegment().equals(row.get("number"))) {
				continue;
			}
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// A column the row lacks gives null; the projection must be given, since it names
				// the cursor's columns.
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
