/*
 * Holds app-wide state shared by every activity: care objects loaded lazily from the XML store,
 * contacts, receipt counts for SMS being sent, tags, and values filled in at login. Login prepares
 * a separate temporary IuApp, and replace then copies its fields into the live instance.
 * Care-object access is synchronized on this object, and an empty map is treated the same as an
 * unloaded one. Tags load once, on first request.
 */
package net.calrivo.iuclient;

import android.app.Application;
import android.content.Context;

import iU.RefreshMessageOutput;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.calrivo.iuclient.data.CareObjectXMLDataHelper;
import net.calrivo.iuclient.data.TagXMLDataHelper;
import net.calrivo.iuclient.entity.CareObject;
import net.calrivo.iuclient.util.entity.Contact;
import net.calrivo.iuclient.util.entity.StakeholderTag;

/**
 * 全局数据
 */
public class IuApp extends Application {

	/**
	 * Read and written only through the synchronized getter and setter, so a reload from file
	 * cannot overlap with a replacement from login.
	 */
	Map<Long, CareObject> careObjectMap; // 关怀人
	LinkedHashMap<Long, Contact> contactMap = new LinkedHashMap<Long, Contact>(); // 通讯录联系人（RAW_CONTACT_ID）
	HashMap<Long, Integer> sendIngIndex = new HashMap<Long, Integer>(); // 发送中的短信：短信ID，已回执的分段数
	List<StakeholderTag> tagList; // 标签
	int loginDay;
	String serverDate;
	String newVersionName;
	String newVersionDesc;
	long lastAbleId; // 本地新建关怀人的下一个可用ID
	RefreshMessageOutput[] headlines;
	Map<Long, RefreshMessageOutput> messageMap;

	public IuApp() {
	}

	public synchronized Map<Long, CareObject> getCareObjectMap(Context context) {
		// An empty map also triggers a file read, so a login that hands over an empty or null map
		// causes the next call to reload from disk. If no file exists, read returns null and an
		// empty HashMap takes its place, so callers never receive null.
		if (careObjectMap == null || careObjectMap.isEmpty()) {
			careObjectMap = CareObjectXMLDataHelper.getInstance().read(context, this);
			if (careObjectMap == null) {
				careObjectMap = new HashMap<Long, CareObject>();
			}
		}
		return careObjectMap;
	}

	public synchronized void setCareObjectMap(Map<Long, CareObject> careObjectMap) {
		this.careObjectMap = careObjectMap;
	}

	public LinkedHashMap<Long, Contact> getContactMap() {
		return contactMap;
	}

	public HashMap<Long, Integer> getSendIngIndex() {
		return sendIngIndex;
	}

	public List<StakeholderTag> getTagList(Context context) {
		// Reads the tag file only while the field is null; a loaded empty list is kept and not
		// read again.
		if (tagList == null) {
			tagList = new TagXMLDataHelper().read(context);
		}
		return tagList;
	}

	public void setTagList(List<StakeholderTag> tagList) {
		this.tagList = tagList;
	}

	public void setLoginDay(int loginDay) {
		this.loginDay = loginDay;
	}

	public void setServerDate(String serverDate) {
		this.serverDate = serverDate;
	}

	public void setNewVersionName(String newVersionName) {
		this.newVersionName = newVersionName;
	}

	public void setNewVersionDesc(String newVersionDesc) {
		this.newVersionDesc = newVersionDesc;
	}

	public void setLastAbleId(long lastAbleId) {
		this.lastAbleId = lastAbleId;
	}

	public void setHeadlines(RefreshMessageOutput[] headlines) {
		this.headlines = headlines;
	}

	public void setMessageMap(Map<Long, RefreshMessageOutput> messageMap) {
		this.messageMap = messageMap;
	}

	/**
	 * 登陆时在临时对象中准备好的数据替换为当前数据
	 */
	public void replace(IuApp app, Context context) {
		// Scalar and array fields are copied unconditionally, so a null in the temporary object
		// overwrites the current value.
		loginDay = app.loginDay;
		serverDate = app.serverDate;
		newVersionName = app.newVersionName;
		newVersionDesc = app.newVersionDesc;
		lastAbleId = app.lastAbleId;
		headlines = app.headlines;
		messageMap = app.messageMap;
		// Tags are replaced only when login brought some, so existing tags survive a login that
		// loaded none.
		if (app.tagList != null) {
			tagList = app.tagList;
		}
		// Goes through the synchronized setter; if the temporary map is null or empty, the next
		// getCareObjectMap call reloads from file.
		setCareObjectMap(app.careObjectMap);
	}
}
