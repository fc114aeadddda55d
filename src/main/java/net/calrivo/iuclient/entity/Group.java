/*
 * Serializable, mutable record of a user-defined group: an int id, a display name, and the member
 * care contact ids kept as one comma-separated string.
 */
package net.calrivo.iuclient.entity;

import java.io.Serializable;

/**
 * 自定义分组
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;
	int id; // 分组ID
	String name; // 分组名称
	String ids; // 关怀人ID1,关怀人ID2...

	/**
	 * Leaves id at 0 and name and ids null until the setters run.
	 */
	public Group() {
	}

	public Group(int id, String name, String ids) {
		this.id = id;
		this.name = name;
		this.ids = ids;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}
}
