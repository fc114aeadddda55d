/*
 * Serializable, cloneable record of one person being cared for: identity, contact details, care
 * dates, birthday and a list of phones. It only stores data, and it is filled by one of three
 * constructors or by the setters. Fields that a constructor does not set keep Java defaults: null,
 * 0 or false. clone makes a shallow copy, so the copy and the original share one phones list and
 * the same CarePhone objects.
 */
package net.calrivo.iuclient.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 关怀人对象
 */
public class CareObject implements Serializable, Cloneable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	// 关怀人对象
	long stakeholderId; // 关系人ID
	String name; // 姓名名称
    String pinyin; // 姓名拼音
    String nikName; // 昵称
    String company; // 单位
    String position; // 职位
    String desc; // 关于备注
    int careSchedule; // 关怀周期
    /**
     * Dates are plain strings; this class never parses or checks their format.
     */
    String firstDate; // 第一次关怀日期
    String lastDate; // 最后一次关怀日期
    boolean lastIsIgnor; // 最后一次是否忽略（不处理<忽略提醒，但有关怀记录，不计入未关怀天数和频率>）
    /**
     * Kept as a single comma-separated string rather than a list, so callers must split and join
     * it themselves.
     */
    String tags; // 标签1,标签2,标签3...
    /**
     * Stored by reference. It is null unless the full constructor, the short constructor or
     * setPhones supplies it.
     */
    ArrayList<CarePhone> phones; // 电话
    boolean repeat; // 顺延
    String birthday; // 生日
    int birthdayType; // 生日类型：0，阳历；1，阴历
    String cityCode; // 城市号
    boolean isNotCustomer; // （IU）不是客户
    String currentPhone; // 默认拨打电话
    
    public CareObject() {
    }
    
    /**
     * Sets every field except lastIsIgnor, tags, phones, isNotCustomer and currentPhone, which
     * stay false or null. getPhones therefore returns null for objects built this way.
     */
    public CareObject(long stakeholderId, String name, String pinyin, String nikName, String company, String position, String desc, int careSchedule, String firstDate, String lastDate, boolean repeat, String birthday, int birthdayType, String cityCode) {
        this.stakeholderId = stakeholderId;
        this.name = name;
        this.pinyin = pinyin;
        this.nikName = nikName;
        this.company = company;
        this.position = position;
        this.desc = desc;
        this.careSchedule = careSchedule;
        this.firstDate = firstDate;
        this.lastDate = lastDate;
        this.repeat = repeat;
        this.birthday = birthday;
        this.birthdayType = birthdayType;
        this.cityCode = cityCode;
    }

    /**
     * Sets every field and keeps the given phones list itself rather than a copy. clone's fallback
     * path relies on this constructor.
     */
    public CareObject(long stakeholderId, String name, String pinyin, String nikName, String company, String position, String desc, int careSchedule, String firstDate, String lastDate, boolean lastIsIgnor, String tags, ArrayList<CarePhone> phones, boolean repeat, String birthday, int birthdayType, String cityCode, boolean isNotCustomer, String currentPhone) {
        this.stakeholderId = stakeholderId;
        this.name = name;
        this.pinyin = pinyin;
        this.nikName = nikName;
        this.company = company;
        this.position = position;
        this.desc = desc;
        this.careSchedule = careSchedule;
        this.firstDate = firstDate;
        this.lastDate = lastDate;
        this.lastIsIgnor = lastIsIgnor;
        this.tags = tags;
        this.phones = phones;
        this.repeat = repeat;
        this.birthday = birthday;
        this.birthdayType = birthdayType;
        this.cityCode = cityCode;
        this.isNotCustomer = isNotCustomer;
        this.currentPhone = currentPhone;
    }
    
    /**
     * Sets only the name, pinyin, phones and isNotCustomer. stakeholderId and careSchedule stay 0,
     * and all date fields stay null.
     */
    public CareObject(String name, String pinyin, ArrayList<CarePhone> phones, boolean isNotCustomer) {
        this.name = name;
        this.pinyin = pinyin;
        this.phones = phones;
        this.isNotCustomer = isNotCustomer;
    }
    
    public int getBirthdayType() {
        return birthdayType;
    }

    public void setBirthdayType(int birthdayType) {
        this.birthdayType = birthdayType;
    }

    public long getStakeholderId() {
        return stakeholderId;
    }

    public void setStakeholderId(long stakeholderId) {
        this.stakeholderId = stakeholderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getNikName() {
        return nikName;
    }

    public void setNikName(String nikName) {
        this.nikName = nikName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getCareSchedule() {
        return careSchedule;
    }

    public void setCareSchedule(int careSchedule) {
        this.careSchedule = careSchedule;
    }

    public String getFirstDate() {
        return firstDate;
    }

    public void setFirstDate(String firstDate) {
        this.firstDate = firstDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public ArrayList<CarePhone> getPhones() {
        return phones;
    }

    public void setPhones(ArrayList<CarePhone> phones) {
        this.phones = phones;
    }

    public boolean isLastIsIgnor() {
        return lastIsIgnor;
    }

    public void setLastIsIgnor(boolean lastIsIgnor) {
        this.lastIsIgnor = lastIsIgnor;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public boolean isNotCustomer() {
        return isNotCustomer;
    }

    public void setNotCustomer(boolean isNotCustomer) {
        this.isNotCustomer = isNotCustomer;
    }

    public String getCurrentPhone() {
        return currentPhone;
    }

    public void setCurrentPhone(String currentPhone) {
        this.currentPhone = currentPhone;
    }
    
    /**
     * Object.clone copies each field value, so the clone holds the same phones list: adding a
     * phone to one object also adds it to the other.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
            // The fallback builds an equally shallow copy through the full constructor, passing
            // every field including the shared phones list.
            o = new CareObject(stakeholderId, name, pinyin, nikName, company, position, desc, careSchedule, firstDate, lastDate, lastIsIgnor, tags, phones, repeat, birthday, birthdayType, cityCode, isNotCustomer, currentPhone);
        }
        return o;
    }

}
