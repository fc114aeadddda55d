/*
 * Wraps the SQLite database iu.db. It holds a groups table (each row has a text list of member
 * IDs), saved messages and drafts. Every public method opens the database through DBHelper and
 * closes it before returning, so no handle is held between calls. replace and addDraft run inside
 * transactions, so each one applies all of its changes or none.
 */
package net.calrivo.iuclient.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import iU.GroupName;
import iU.MessageWeb;
import iU.RefreshMessageOutput;

import java.util.ArrayList;
import java.util.List;

import net.calrivo.iuclient.entity.Group;

/**
 * 本地数据库：分组、消息、草稿
 */
public class DBAdapter {

	static final String DB_NAME = "iu.db";
	static final int DB_VERSION = 1;

	DBHelper helper;

	public DBAdapter(Context context) {
		helper = new DBHelper(context);
	}

	static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Member IDs are stored as one text value whose format the callers define.
			db.execSQL("CREATE TABLE groups (id INTEGER PRIMARY KEY, name TEXT, ids TEXT)");
			db.execSQL("CREATE TABLE messages (message_id INTEGER PRIMARY KEY, title TEXT, text TEXT)");
			// drafts has no key; all rows of one draft share its send_time, which replacement and
			// deletion match on.
			db.execSQL("CREATE TABLE drafts (send_time TEXT, stakeholder_id INTEGER, message_text TEXT, message_id INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * 用服务器的分组替换本地分组
	 */
	public void replace(GroupName[] groups) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// If anything throws before setTransactionSuccessful, endTransaction rolls back and the
		// old groups remain.
		db.beginTransaction();
		try {
			db.delete("groups", null, null);
			// An empty array leaves the table empty.
			for (GroupName group : groups) {
				insertGroup(db, group.groupId, group.groupName, group.stakeholderIds);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	void insertGroup(SQLiteDatabase db, int groupId, String name, String ids) {
		ContentValues values = new ContentValues();
		values.put("id", groupId);
		values.put("name", name);
		values.put("ids", ids);
		// CONFLICT_REPLACE turns an existing groupId into an overwrite instead of an error, so
		// addGroup on an existing ID resets its member list to "".
		db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<Group> groupList() {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Groups come back ordered by id.
		Cursor cursor = db.query("groups", new String[] { "id", "name", "ids" }, null, null, null, null, "id");
		List<Group> list = new ArrayList<Group>();
		while (cursor.moveToNext()) {
			list.add(new Group(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		db.close();
		return list;
	}

	public void addGroup(int groupId, String name) {
		SQLiteDatabase db = helper.getWritableDatabase();
		insertGroup(db, groupId, name, "");
		db.close();
	}

	public void groupRename(int groupId, String name) {
		update(groupId, "name", name);
	}

	public void groupCareChange(int groupId, String ids) {
		update(groupId, "ids", ids);
	}

	void update(int groupId, String column, String value) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(column, value);
		// An unknown groupId updates zero rows without an error.
		db.update("groups", values, "id = ?", new String[] { String.valueOf(groupId) });
		db.close();
	}

	public void groupDel(int groupId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("groups", "id = ?", new String[] { String.valueOf(groupId) });
		db.close();
	}

	/**
	 * 保存的消息，没有时返回空数组
	 */
	public RefreshMessageOutput[] getMessages() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("messages", new String[] { "message_id", "title", "text" }, null, null, null, null, null);
		// The array is sized from the row count, so an empty table gives an empty array, never
		// null.
		RefreshMessageOutput[] messages = new RefreshMessageOutput[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			messages[i] = new RefreshMessageOutput(cursor.getLong(0), cursor.getString(1), cursor.getString(2));
		}
		cursor.close();
		db.close();
		return messages;
	}

	/**
	 * 保存草稿，替换之前的草稿 previousDraftTime
	 */
	public void addDraft(MessageWeb[] drafts, String previousDraftTime) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null time means a new draft: only the inserts run. Otherwise the old rows are
			// deleted in the same transaction, so the replacement is all-or-nothing.
			if (previousDraftTime != null) {
				db.delete("drafts", "send_time = ?", new String[] { previousDraftTime });
			}
			for (MessageWeb draft : drafts) {
				ContentValues values = new ContentValues();
				values.put("send_time", draft.sendTime);
				values.put("stakeholder_id", draft.stakeholderId);
				values.put("message_text", draft.messageText);
				values.put("message_id", draft.messageId);
				db.insert("drafts", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void draftDel(String draftTime) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes every row that shares this send_time, i.e. the whole draft.
		db.delete("drafts", "send_time = ?", new String[] { draftTime });
		db.close();
	}
}
