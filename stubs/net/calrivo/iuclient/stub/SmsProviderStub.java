/*
 * Stand-in for the device's SMS store (content://sms) under Robolectric, not the real provider.
 */
package net.calrivo.iuclient.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's SMS store (content://sms) under Robolectric, which has none.
 * Rows live in memory; the folders inbox, sent and outbox are the types 1, 2 and 4.
 * Register it with Robolectric.setupContentProvider(SmsProviderStub.class, "sms").
 */
public class SmsProviderStub extends ContentProvider {

	static final Pattern ID_SELECTION = Pattern.compile("_id\\s*=\\s*(\\d+|\\?)");

	final Map<Long, ContentValues> rows = new TreeMap<Long, ContentValues>();
	long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		Integer folderType = folderType(uri);
		if (folderType != null) {
			row.put("type", folderType);
		}
		long id = nextId++;
		row.put("_id", id);
		rows.put(id, row);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Ignores the selection, changing only the row whose id ends the URI; the real provider
		// updates all rows it matches.
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) {
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Long id = null;
		// Only an _id term of the selection is read and sortOrder is ignored; the real provider
		// applies both.
		if (selection != null) {
			Matcher matcher = ID_SELECTION.matcher(selection);
			if (matcher.find()) {
				id = Long.valueOf(matcher.group(1).equals("?") ? selectionArgs[0] : matcher.group(1));
			}
		}
		Integer folderType = folderType(uri);
		String[] columns = projection != null ? projection : new String[] { "_id", "address", "body", "type", "date", "read" };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : rows.values()) {
			if ((id == null || id.equals(row.getAsLong("_id"))) && (folderType == null || folderType.equals(row.getAsInteger("type")))) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = row.get(columns[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	/** The type a folder path stands for, or null for the whole store. */
	static Integer folderType(Uri uri) {
		String folder = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		switch (folder) {
		case "inbox":
			return Telephony.Sms.MESSAGE_TYPE_INBOX;
		case "sent":
			return Telephony.Sms.MESSAGE_TYPE_SENT;
		case "outbox":
			return Telephony.Sms.MESSAGE_TYPE_OUTBOX;
		default:
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes nothing and returns 0, unlike the real provider.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
