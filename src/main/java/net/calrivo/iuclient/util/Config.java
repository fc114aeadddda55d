/*
 * Reads user settings from the private "config" SharedPreferences file; every getter returns a
 * default (null, 0 or the given boolean) when the key is absent, and writes go through edit(),
 * whose changes take effect only once the caller commits or applies them.
 */
package net.calrivo.iuclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import iUEtp.UserEtpInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户配置（SharedPreferences）
 */
public class Config {

	SharedPreferences preferences;

	public Config(Context context) {
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public String getUserAccount() {
		return preferences.getString("account", null);
	}

	public String getUserPhone() {
		return preferences.getString("phone", null);
	}

	/**
	 * 落款，多个以"@@"分隔
	 */
	public String getUserNickName() {
		return preferences.getString("nick", null);
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}

	public boolean isEtp() {
		return preferences.getBoolean("etp_user", false);
	}

	/**
	 * Missing enterprise or employee ids arrive through getInt as 0.
	 */
	public UserEtpInfo getUserEtpInfo() {
		return new UserEtpInfo(isEtp(), getInt("etp_enterprise_id"), getInt("etp_employ_id"));
	}

	/**
	 * OEM信息是否已保存
	 */
	public boolean checkOemInfo() {
		return preferences.contains("partner_logo_img");
	}

	/**
	 * 会员是否有效：到期日期（yyyyMMdd）不早于今天
	 */
	public static boolean checkAble(Context context) {
		String expDate = new Config(context).getString("expdate");
		// Anything other than exactly eight digits counts as expired.
		if (expDate == null || !expDate.matches("\\d{8}")) {
			return false;
		}
		// Both strings are fixed-width yyyyMMdd, so string order matches date order; an expiry
		// equal to today still counts as valid.
		return expDate.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) >= 0;
	}
}
