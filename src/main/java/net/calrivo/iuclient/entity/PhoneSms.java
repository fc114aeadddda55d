/*
 * Holds the columns of one SMS row; all values come in through the constructor, only id, address
 * and body can be read back, and type is the only field that can change afterwards.
 */
package net.calrivo.iuclient.entity;

/**
 * 手机短信记录（content://sms 中的一行）
 */
public class PhoneSms {

	long id; // 短信ID
	long threadId; // 会话ID
	String address; // 号码
	long date; // 时间
	int read; // 已读
	int protocol; // 协议
	int seen; // 已看
	int status; // 状态：0完成，64发送中，128失败
	int type; // 类型：2已发送，4准备发送，5发送失败
	String body; // 内容

	public PhoneSms(long id, long threadId, String address, long date, int read, int protocol, int seen, int status, int type, String body) {
		this.id = id;
		this.threadId = threadId;
		this.address = address;
		this.date = date;
		this.read = read;
		this.protocol = protocol;
		this.seen = seen;
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public long getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}

	/**
	 * The only mutable field; the other nine stay as constructed.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
