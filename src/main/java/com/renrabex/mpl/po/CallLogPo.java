/*
 * Mutable holder for one merged call-log row, filled through setters, carrying circle and contact
 * ids beside the call data.
 */
package com.renrabex.mpl.po;

/**
 * 通话记录（按号码合并）：type 为 CallLog.Calls 的类型，date 为 "MM-dd"，allCount 为该号码的通话次数
 */
public class CallLogPo {
	private int circleId;
	private long contactId;
	private String name;
	private String phoneNumber;
	/**
	 * Kept as the raw CallLog.Calls constant; nothing here maps it.
	 */
	private int type;
	private String date;
	/**
	 * Total calls for this number, so one row stands for all of them.
	 */
	private int allCount;
	private String localtion;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public String getLocaltion() {
		return localtion;
	}
}
