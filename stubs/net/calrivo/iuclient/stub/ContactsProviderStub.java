/*
 * Stand-in for the device's contacts provider under Robolectric, not the real provider.
 */
package net.calrivo.iuclient.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * 替代品：Robolectric下代替设备的通讯录（com.android.contacts）。
 * 内存中的两张表：分组（groups、groups_summary）和数据（data：电话号码、分组成员），
 * 按ContactBook和GroupActivity.LoadPhoneGroupTask的查询条件真实筛选；
 * 插入、更新、删除后通知ContactsContract.AUTHORITY_URI及Contacts.CONTENT_URI（IUService的ContentObserver）。
 */
public class ContactsProviderStub extends ContentProvider {

	static final String[] GROUP_COLUMNS = { Groups._ID, Groups.TITLE };
	static final String[] DATA_COLUMNS = { Data._ID, Data.RAW_CONTACT_ID,
			Data.MIMETYPE, Data.DATA1, Data.DISPLAY_NAME };
	// 条件：列 = '文字' | 列 = 数字 | 列 = ?，以AND连接
	static final Pattern TERM = Pattern
			.compile("\\s*(\\w+)\\s*=\\s*('([^']*)'|(-?\\d+)|\\?)\\s*");

	static ContactsProviderStub current; // 最近注册的实例

	List<String[]> groups = new ArrayList<String[]>();
	List<String[]> data = new ArrayList<String[]>();
	long nextId = 1;
	long nextRawContactId = 1;

	/**
	 * 注册为com.android.contacts（测试开始时调用）
	 */
	public static ContactsProviderStub register() {
		current = Robolectric.setupContentProvider(ContactsProviderStub.class,
				ContactsContract.AUTHORITY);
		return current;
	}

	/**
	 * 添加通讯录分组，返回分组ID
	 */
	public static long addGroup(String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		return ContentUris.parseId(current.insert(Groups.CONTENT_URI, values));
	}

	/**
	 * 添加联系人：号码及所属分组，返回RAW_CONTACT_ID
	 */
	public static long addContact(String name, long[] groupIds,
			String... numbers) {
		long rawContactId = current.nextRawContactId++;
		for (String number : numbers) {
			addData(rawContactId, name, Phone.CONTENT_ITEM_TYPE, number);
		}
		if (groupIds != null) {
			for (long groupId : groupIds) {
				addData(rawContactId, name, GroupMembership.CONTENT_ITEM_TYPE,
						String.valueOf(groupId));
			}
		}
		return rawContactId;
	}

	static void addData(long rawContactId, String name, String mimetype,
			String data1) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.DISPLAY_NAME, name);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, data1);
		current.insert(Data.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * 表：groups、groups_summary → 分组；data → 数据
	 */
	List<String[]> table(Uri uri) {
		// Only the groups, groups_summary and data paths are served here. Other contacts URIs
		// throw IllegalArgumentException, though the real provider answers them.
		String path = uri.getPathSegments().isEmpty() ? "" : uri
				.getPathSegments().get(0);
		if (path.equals("groups") || path.equals("groups_summary")) {
			return groups;
		}
		if (path.equals("data")) {
			return data;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	String[] columns(List<String[]> table) {
		return table == groups ? GROUP_COLUMNS : DATA_COLUMNS;
	}

	static int indexOf(String[] columns, String column) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(column)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown column " + column);
	}

	/**
	 * 行是否符合条件（null为全部）
	 */
	static boolean matches(String[] columns, String[] row, String selection,
			String[] selectionArgs) {
		// Only equality terms (a quoted literal, a number or ?) joined by AND are understood here,
		// and anything else throws. The real provider accepts any SQL selection.
		if (selection == null || selection.trim().length() == 0) {
			return true;
		}
		int arg = 0;
		for (String term : selection.split("(?i)\\s+AND\\s+")) {
			Matcher m = TERM.matcher(term);
			if (!m.matches()) {
				throw new IllegalArgumentException("Unsupported selection "
						+ selection);
			}
			String value;
			if (m.group(3) != null) {
				value = m.group(3);
			} else if (m.group(4) != null) {
				value = m.group(4);
			} else {
				value = selectionArgs[arg++];
			}
			if (!value.equals(row[indexOf(columns, m.group(1))])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * sortOrder is ignored and rows come back in insertion order, whereas the real provider sorts
	 * by it.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		List<String[]> table = table(uri);
		String[] columns = columns(table);
		if (projection == null) {
			projection = columns;
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] row : table) {
			if (matches(columns, row, selection, selectionArgs)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row[indexOf(columns, projection[i])];
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		List<String[]> table = table(uri);
		String[] columns = columns(table);
		long id = nextId++;
		String[] row = new String[columns.length];
		row[0] = String.valueOf(id);
		for (String key : values.keySet()) {
			row[indexOf(columns, key)] = values.getAsString(key);
		}
		table.add(row);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		List<String[]> table = table(uri);
		String[] columns = columns(table);
		int count = 0;
		for (String[] row : table) {
			if (matches(columns, row, selection, selectionArgs)) {
				for (String key : values.keySet()) {
					row[indexOf(columns, key)] = values.getAsString(key);
				}
				count++;
			}
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		List<String[]> table = table(uri);
		String[] columns = columns(table);
		int count = 0;
		for (Iterator<String[]> it = table.iterator(); it.hasNext();) {
			if (matches(columns, it.next(), selection, selectionArgs)) {
				it.remove();
				count++;
			}
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// This always gives null, while the real contacts provider returns a MIME type for its
		// URIs.
		return null;
	}

	/**
	 * 与设备一样通知整个通讯录；Robolectric只通知注册在同一路径或其上级的观察者，
	 * 所以再通知Contacts.CONTENT_URI
	 */
	void notifyChange() {
		getContext().getContentResolver().notifyChange(
				ContactsContract.AUTHORITY_URI, null);
		getContext().getContentResolver().notifyChange(
				ContactsContract.Contacts.CONTENT_URI, null);
	}

}
