/*
 * Singleton that stores care objects as XML in the private file "careobject": a cares root, one
 * care element per object with its fields as attributes, and phone elements nested inside it. read
 * turns the file into a map keyed by stakeholder ID. It returns null when the file is missing, and
 * also on any parse error, in which case it first sets "caredataError" in Config. save rewrites
 * the whole file, then stores each non-null version string and sets "have_city". Both methods
 * synchronize on the singleton, so a read never interleaves with a write.
 */
package net.calrivo.iuclient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.entity.CarePhone;
import net.calrivo.iuclient.util.Config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 关怀人数据存取
 */
public class CareObjectXMLDataHelper {

	static CareObjectXMLDataHelper helper;

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized CareObjectXMLDataHelper getInstance() {
		if (helper == null) {
			helper = new CareObjectXMLDataHelper();
		}
		return helper;
	}

	private CareObjectXMLDataHelper() {
	}

	/**
	 * 读取关怀人数据，没有数据文件时返回 null
	 */
	public synchronized Map<Long, CareObject> read(Context context, IuApp app) {
		Map<Long, CareObject> careMap = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			// A missing file throws FileNotFoundException, which returns null without setting the
			// error flag, separating "no data yet" from a corrupt file.
			FileInputStream fis = context.openFileInput("careobject");
			try {
				parser.setInput(fis, "UTF-8");
				careMap = new HashMap<Long, CareObject>();
				CareObject co = null;
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						// Missing string attributes come back as null, matching save, which omits
						// nulls. Missing booleans parse as false. A missing numeric attribute
						// makes parseLong or parseInt throw, which sends the whole read to the
						// error path.
						if (parser.getName().equals("care")) {
							co = new CareObject(Long.parseLong(value(parser, "id")), value(parser, "name"), value(parser, "pinyin"), value(parser, "nikName"), value(parser, "company"), value(parser, "position"), value(parser, "desc"),
									Integer.parseInt(value(parser, "careSchedule")), value(parser, "firstDate"), value(parser, "lastDate"), Boolean.parseBoolean(value(parser, "lastIsIgnor")), value(parser, "tags"), null,
									Boolean.parseBoolean(value(parser, "repeat")), value(parser, "birthday"), Integer.parseInt(value(parser, "birthdayType")), value(parser, "cityCode"), Boolean.parseBoolean(value(parser, "isNotCustomer")), value(parser, "currentPhone"));
							// A repeated id overwrites the earlier entry.
							careMap.put(co.getStakeholderId(), co);
						} else if (parser.getName().equals("phone")) {
							// Phones attach to the most recently read care element, relying on
							// save nesting each phone inside its care.
							if (co.getPhones() == null) {
								co.setPhones(new ArrayList<CarePhone>());
							}
							co.getPhones().add(new CarePhone(value(parser, "number"), value(parser, "addr"), Integer.parseInt(value(parser, "type"))));
						}
					}
					eventType = parser.next();
				}
			} finally {
				// The stream is closed even when parsing throws.
				fis.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			// Any failure discards the partially built map. IuApp then falls back to an empty map,
			// and the flag records the failure.
			Log.e("读取关怀人数据文件失败", String.valueOf(e));
			SharedPreferences.Editor editor = new Config(context).edit();
			editor.putBoolean("caredataError", true);
			editor.commit();
			return null;
		}
		return careMap;
	}

	String value(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}

	/**
	 * 保存关怀人数据与版本号，版本号为 null 时保留原值
	 */
	public synchronized boolean save(Context context, Map<Long, CareObject> careMap, String careVersion, String lastCareVersion, String careRepeatVersion) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// MODE_PRIVATE replaces any existing file rather than appending.
			OutputStream os = context.openFileOutput("careobject", Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "cares");
			for (CareObject co : careMap.values()) {
				serializer.startTag(null, "care");
				attribute(serializer, "id", String.valueOf(co.getStakeholderId()));
				attribute(serializer, "name", co.getName());
				attribute(serializer, "pinyin", co.getPinyin());
				attribute(serializer, "nikName", co.getNikName());
				attribute(serializer, "company", co.getCompany());
				attribute(serializer, "position", co.getPosition());
				attribute(serializer, "desc", co.getDesc());
				attribute(serializer, "careSchedule", String.valueOf(co.getCareSchedule()));
				attribute(serializer, "firstDate", co.getFirstDate());
				attribute(serializer, "lastDate", co.getLastDate());
				attribute(serializer, "lastIsIgnor", String.valueOf(co.isLastIsIgnor()));
				attribute(serializer, "tags", co.getTags());
				attribute(serializer, "repeat", String.valueOf(co.isRepeat()));
				attribute(serializer, "birthday", co.getBirthday());
				attribute(serializer, "birthdayType", String.valueOf(co.getBirthdayType()));
				attribute(serializer, "cityCode", co.getCityCode());
				attribute(serializer, "isNotCustomer", String.valueOf(co.isNotCustomer()));
				attribute(serializer, "currentPhone", co.getCurrentPhone());
				if (co.getPhones() != null) {
					for (CarePhone phone : co.getPhones()) {
						serializer.startTag(null, "phone");
						attribute(serializer, "number", phone.getPhoneNumber());
						attribute(serializer, "addr", phone.getAddr());
						attribute(serializer, "type", String.valueOf(phone.getPhoneType()));
						serializer.endTag(null, "phone");
					}
				}
				serializer.endTag(null, "care");
			}
			serializer.endTag(null, "cares");
			serializer.endDocument();
			// Closing the writer flushes buffered output to the file and closes the underlying
			// stream.
			writer.close();
		} catch (Exception e) {
			Log.e("写入关怀人数据失败", String.valueOf(e));
			return false;
		}
		// Reached only after a successful write, so a failed save leaves the stored versions
		// untouched. A null argument keeps the previous value.
		SharedPreferences.Editor editor = new Config(context).edit();
		if (careVersion != null) {
			editor.putString("careversion", careVersion);
		}
		if (lastCareVersion != null) {
			editor.putString("lastcareversion", lastCareVersion);
		}
		if (careRepeatVersion != null) {
			editor.putString("carerepeatversion", careRepeatVersion);
		}
		// Set to true on every successful save.
		editor.putBoolean("have_city", true);
		editor.commit();
		return true;
	}

	/**
	 * Null values are omitted, so read gets null back for them.
	 */
	void attribute(XmlSerializer serializer, String name, String value) throws java.io.IOException {
		if (value != null) {
			serializer.attribute(null, name, value);
		}
	}
}
