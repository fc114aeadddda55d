/*
 * Serializable holder for one phone number of a care contact with its location text and a numeric
 * type; the constructor sets every field and the object is only read afterwards.
 */
package net.calrivo.iuclient.entity;

import java.io.Serializable;

/**
 * 关怀人电话
 */
public class CarePhone implements Serializable {

	private static final long serialVersionUID = 1L;
	String phoneNumber; // 号码
	String addr; // 归属地
	int phoneType; // 类型

	public CarePhone(String phoneNumber, String addr, int phoneType) {
		this.phoneNumber = phoneNumber;
		this.addr = addr;
		this.phoneType = phoneType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getAddr() {
		return addr;
	}

	public int getPhoneType() {
		return phoneType;
	}
}
