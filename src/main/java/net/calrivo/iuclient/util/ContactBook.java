/*
 * Reloads the device address book into the app's shared contact map. Every phone-number data row
 * is read, its number is normalized with clean(), and rows are grouped into one Contact per raw
 * contact id. The finished map then replaces the app's map under that map's lock, and
 * Utils.contactLoading stays true for the whole load.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.LinkedHashMap;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.util.entity.Contact;

/**
 * 通讯录
 */
public class ContactBook {

	public ContactBook() {
	}

	/**
	 * 读取通讯录全部电话号码，按RAW_CONTACT_ID分组后替换IuApp的联系人
	 */
	public void readAll(IuApp app, Context context) {
		Utils.contactLoading = true;
		try {
			// Built locally first so readers of the app map never see a half-filled result;
			// LinkedHashMap keeps cursor order.
			LinkedHashMap<Long, Contact> map = new LinkedHashMap<Long, Contact>();
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { Phone.RAW_CONTACT_ID, Phone.NUMBER,
							Phone.DISPLAY_NAME },
					ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE }, null);
			// A null cursor leaves the app map as it was; the finally block still clears the
			// loading flag.
			if (cursor == null) {
				return;
			}
			try {
				while (cursor.moveToNext()) {
					long rawContactId = cursor.getLong(0);
					Contact contact = map.get(rawContactId);
					if (contact == null) {
						// The name comes from the first row met for a raw contact.
						contact = new Contact(cursor.getString(2));
						map.put(rawContactId, contact);
					}
					contact.addPhone(clean(cursor.getString(1)));
				}
			} finally {
				cursor.close();
			}
			LinkedHashMap<Long, Contact> contactMap = app.getContactMap();
			synchronized (contactMap) {
				contactMap.clear();
				contactMap.putAll(map);
			}
		} catch (SecurityException e) { // 没有读取通讯录权限
			Log.e("ContactBook", "没有读取通讯录的权限");
		} finally {
			Utils.contactLoading = false;
		}
	}

	/**
	 * 去掉号码中的空格、横线、括号及+86等前缀，便于与关怀人号码比较
	 */
	static String clean(String number) {
		if (number == null) {
			return null;
		}
		return PhoneNumberUtils.getReallyNumber(number.replaceAll("[\\s\\-()]", ""));
	}

}
