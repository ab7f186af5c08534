/*
 * Serializable holder for one t_user row: the constructor fills every column but status, which
 * starts at 0, and there are setters for everything except userId, so an instance's id is fixed
 * for its life.
 */
package com.renrabex.mpl.po;

import java.io.Serializable;

/**
 * 本地用户（t_user）。loginName 为主号码，userPhoto、userCode 为应用私有目录中的头像和二维码图片文件名，sex 1男 2女
 */
public class User implements Serializable {
	/**
	 * Kept fixed so serialized User objects stay readable across compatible edits of the class;
	 * changing it makes old serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long userId;
	private String loginName;
	private String userName;
	/**
	 * Holds a file name, not a path, read back through openFileInput as FileUtils describes; the
	 * same holds for userCode.
	 */
	private String userPhoto;
	private String userCode;
	/**
	 * Expected to be 1 or 2; the setter accepts any int.
	 */
	private int sex;
	private long createTime;
	private long updateTime;
	private long photoChangeTime;
	private long codeChangeTime;
	private int status;

	/**
	 * status 不在构造参数中，默认为0，用 setStatus 设置
	 */
	public User(long userId, String loginName, String userName, String userPhoto,
			String userCode, int sex, long createTime, long updateTime,
			long photoChangeTime, long codeChangeTime) {
		this.userId = userId;
		this.loginName = loginName;
		this.userName = userName;
		this.userPhoto = userPhoto;
		this.userCode = userCode;
		this.sex = sex;
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.photoChangeTime = photoChangeTime;
		this.codeChangeTime = codeChangeTime;
	}

	public long getUserId() {
		return userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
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

	public long getPhotoChangeTime() {
		return photoChangeTime;
	}

	public void setPhotoChangeTime(long photoChangeTime) {
		this.photoChangeTime = photoChangeTime;
	}

	public long getCodeChangeTime() {
		return codeChangeTime;
	}

	public void setCodeChangeTime(long codeChangeTime) {
		this.codeChangeTime = codeChangeTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
