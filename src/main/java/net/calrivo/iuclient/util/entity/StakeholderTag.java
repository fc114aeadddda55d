/*
 * Plain mutable bean for one tag or tag type. ICE.tags fills it field by field from the server's
 * TagType, and every field stays null or false until a setter runs.
 */
package net.calrivo.iuclient.util.entity;

/**
 * 关怀人标签（标签类型与系统标签）
 */
public class StakeholderTag {

	String id;
	String name;
	String desc;
	/**
	 * Kept as a String, like id, just as the server reply supplies it.
	 */
	String parentId;
	String suggestion;
	boolean tag; // true 标签，false 标签类型

	public StakeholderTag() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}
}
