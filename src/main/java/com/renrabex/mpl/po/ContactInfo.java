/*
 * Mutable holder for a contact's searchable display data, keyed by contact and circle id. It
 * carries a filter number, a raw and a formatted display name, a pinyin and a digit form of the
 * name, a raw and a formatted phone, and a sort value. The only constructor takes every field, so
 * no empty instance exists; setters change fields afterwards without checks.
 */
package com.renrabex.mpl.po;

public class ContactInfo {
	private long contactId; // 联系人ID
	private int circleId; // 所在通讯录ID

	private String filterNum; // 过滤号码

	private String displayName; // 显示名
	private String displayNameFormat; // 格式化后显示名
	private String namePinyin; // 名字拼音
	private String nameDigit; // 名字中文数字加英文

	private String phone; // 手机号
	private String phoneFormat; // 格式化手机号

	/**
	 * Stored as given; any ordering based on this value happens outside this class.
	 */
	private int sort;

	/**
	 * circleId comes before contactId here, the reverse of the field order. Because int widens to
	 * long, an int passed into the contactId slot still compiles.
	 */
	public ContactInfo(int circleId, long contactId, String filterNum,
			String displayName, String displayNameFormat, String namePinyin,
			String nameDigit, String phone, String phoneFormat, int sort) {
		this.circleId = circleId;
		this.contactId = contactId;
		this.filterNum = filterNum;
		this.displayName = displayName;
		this.displayNameFormat = displayNameFormat;
		this.namePinyin = namePinyin;
		this.nameDigit = nameDigit;
		this.phone = phone;
		this.phoneFormat = phoneFormat;
		this.sort = sort;
	}

	public int getCircleId() {
		return circleId;
	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getFilterNum() {
		return filterNum;
	}

	public void setFilterNum(String filterNum) {
		this.filterNum = filterNum;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayNameFormat() {
		return displayNameFormat;
	}

	public void setDisplayNameFormat(String displayNameFormat) {
		this.displayNameFormat = displayNameFormat;
	}

	public String getNamePinyin() {
		return namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	public String getNameDigit() {
		return nameDigit;
	}

	public void setNameDigit(String nameDigit) {
		this.nameDigit = nameDigit;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhoneFormat() {
		return phoneFormat;
	}

	public void setPhoneFormat(String phoneFormat) {
		this.phoneFormat = phoneFormat;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	
}
