/*
 * Mutable record of one contact's membership: contact and user ids, circle id, contact and share
 * types, join and update times, data version and nick. It has three constructors: an empty one, a
 * full one, and a seven-argument one that leaves userId and circleId at 0.
 */
package com.renrabex.mpl.po;

public class Contact {
	private long contactId; // 联系人ID
	private long userId;
	private int circleId;
	private int contactType; // 联系人类型
	private int shareType; // 共享类型
	private long joinTime; // 联系人加入时间
	private long updateTime; // 最后修改时间
	/**
	 * String here, while SimpleCircle.syncDataVersion is an int.
	 */
	private String dataVersion; // 数据版本
	private String userNick; // 昵称

	public Contact() {

	}

	/**
	 * contactId, userId, joinTime and updateTime are all long, and the ints circleId, contactType
	 * and shareType sit side by side. Swapping any of these compiles silently.
	 */
	public Contact(long contactId, long userId, int circleId, int contactType,
			int shareType, long joinTime, long updateTime, String dataVersion,
			String userNick) {
		this.contactId = contactId;
		this.userId = userId;
		this.circleId = circleId;
		this.contactType = contactType;
		this.shareType = shareType;
		this.joinTime = joinTime;
		this.updateTime = updateTime;
		this.dataVersion = dataVersion;
		this.userNick = userNick;
	}

	/**
	 * userId and circleId stay 0 here, so such a contact reports circle 0 until setCircleId is
	 * called.
	 */
	public Contact(long contactId, int contactType, int shareType,
			long joinTime, long updateTime, String dataVersion, String userNick) {
		this.contactId = contactId;
		this.contactType = contactType;
		this.shareType = shareType;
		this.joinTime = joinTime;
		this.updateTime = updateTime;
		this.dataVersion = dataVersion;
		this.userNick = userNick;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getCircleId() {
		return circleId;
	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public long getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(long joinTime) {
		this.joinTime = joinTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the dataVersion
	 */
	public String getDataVersion() {
		return dataVersion;
	}

	/**
	 * @param dataVersion
	 *            the dataVersion to set
	 */
	public void setDataVersion(String dataVersion) {
		this.dataVersion = dataVersion;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

}
