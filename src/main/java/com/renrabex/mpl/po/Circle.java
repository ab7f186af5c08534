/*
 * Holds one circle's data: id, nick, name, relation text, full name, member limit and count,
 * owner, timestamps, code and image with their change times, logged-in user id, data version,
 * default password and sync status. The no-argument constructor leaves every field at its Java
 * default. The sixteen-argument constructor sets every field except defaultPassword and
 * syncStatus, which only their setters can change. Nothing is validated or derived.
 */
package com.renrabex.mpl.po;

public class Circle {
	private int circleId; // 兰仁号
	private String circleNick; // 昵称
	private String circleName; // 名称
	private String relation; // 与手机联系人关系（张三）
	private String fullName; // 完整名称，添加时设置（中国银行张三的同事）
	private int maxMemberCount; // 成员上限
	/**
	 * Not checked against maxMemberCount; setMemberCount can push it past the limit.
	 */
	private int memberCount; // 当前成员数
	/**
	 * Owner and login user ids are long while circleId is int, so circle ids stay within int
	 * range.
	 */
	private long ownerId; // 创建者用户ID
	private long createTime; // 创建时间
	private long updateTime; // 最后修改时间

	private String circleCode; // 通讯录ID
	private String circleImage; // 头像
	/**
	 * setCircleCode and setCircleImage do not touch these change times; callers must update them
	 * separately.
	 */
	private long codeChangeTime; // 通讯录ID更新时间
	private long imageChangeTime; // 头像更新时间

	private long loginUserId; // 登陆用户ID
	
	/**
	 * Kept as a String, whereas SimpleCircle keeps its syncDataVersion as an int; any conversion
	 * between them is left to callers.
	 */
	private String dataVersion;
	
	private String defaultPassword;
	/**
	 * Set by neither constructor; it stays 0 until setSyncStatus is called.
	 */
	private int syncStatus;

	public Circle() {

	}

	/**
	 * Arguments are assigned in declaration order. ownerId, createTime, updateTime,
	 * codeChangeTime, imageChangeTime and loginUserId are all long, and circleCode, circleImage
	 * and dataVersion are all String. Swapping neighbours of the same type therefore compiles
	 * without error and silently stores the values in the wrong fields.
	 */
	public Circle(int circleId, String circleNick, String circleName,
			String relation, String fullName, int maxMemberCount,
			int memberCount, long ownerId, long createTime, long updateTime,
			String circleCode, String circleImage, long codeChangeTime,
			long imageChangeTime, long loginUserId,String dataVersion) {
		this.circleId = circleId;
		this.circleNick = circleNick;
		this.circleName = circleName;
		this.relation = relation;
		this.fullName = fullName;
		this.maxMemberCount = maxMemberCount;
		this.memberCount = memberCount;
		this.ownerId = ownerId;
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.circleCode = circleCode;
		this.circleImage = circleImage;
		this.codeChangeTime = codeChangeTime;
		this.imageChangeTime = imageChangeTime;
		this.loginUserId = loginUserId;
		this.dataVersion = dataVersion;
	}

	public int getCircleId() {
		return circleId;
	}

	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}

	public String getCircleNick() {
		return circleNick;
	}

	public void setCircleNick(String circleNick) {
		this.circleNick = circleNick;
	}

	public String getCircleName() {
		return circleName;
	}

	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getMaxMemberCount() {
		return maxMemberCount;
	}

	public void setMaxMemberCount(int maxMemberCount) {
		this.maxMemberCount = maxMemberCount;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getCircleCode() {
		return circleCode;
	}

	public void setCircleCode(String circleCode) {
		this.circleCode = circleCode;
	}

	public String getCircleImage() {
		return circleImage;
	}

	public void setCircleImage(String circleImage) {
		this.circleImage = circleImage;
	}

	public long getLoginUserId() {
		return loginUserId;
	}

	public void setLoginUserId(long loginUserId) {
		this.loginUserId = loginUserId;
	}

	/**
	 * @return the dataVersion
	 */
	public String getDataVersion() {
		return dataVersion;
	}

	/**
	 * @param dataVersion the dataVersion to set
	 */
	public void setDataVersion(String dataVersion) {
		this.dataVersion = dataVersion;
	}

	/**
	 * @return the codeChangeTime
	 */
	public long getCodeChangeTime() {
		return codeChangeTime;
	}

	/**
	 * @param codeChangeTime the codeChangeTime to set
	 */
	public void setCodeChangeTime(long codeChangeTime) {
		this.codeChangeTime = codeChangeTime;
	}

	/**
	 * @return the imageChangeTime
	 */
	public long getImageChangeTime() {
		return imageChangeTime;
	}

	/**
	 * @param imageChangeTime the imageChangeTime to set
	 */
	public void setImageChangeTime(long imageChangeTime) {
		this.imageChangeTime = imageChangeTime;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}
	
	
}
