/*
 * One address-book contact with its phone numbers kept unique, non-empty and in insertion order.
 */
package net.calrivo.iuclient.util.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录联系人（一个RAW_CONTACT）
 */
public class Contact {

	String name; // 姓名
	List<String> phones = new ArrayList<String>(); // 电话号码

	public Contact(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 添加号码（重复的不添加）
	 */
	public void addPhone(String phone) {
		// contains compares numbers exactly as given, so callers normalize first, as
		// ContactBook.clean does.
		if (phone != null && phone.length() > 0 && !phones.contains(phone)) {
			phones.add(phone);
		}
	}

	/**
	 * 号码以","连接，没有号码时为null
	 */
	public String getPhone() {
		if (phones.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String phone : phones) {
			if (sb.length() > 0) {
				// Two numbers a and b come out as "a,b" with no spaces.
				sb.append(",");
			}
			sb.append(phone);
		}
		return sb.toString();
	}

}
