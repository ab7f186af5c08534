/*
 * Immutable holder of the three vCard fields read from a personal QR code; all set once in the
 * constructor.
 */
package com.renrabex.mpl.po;

/**
 * 个人二维码中的名片：fullName 为 FN，cell 为 TEL;CELL，userImg 为相对 IMG_URL 的头像路径（PHOTO，没有时为null）
 */
public class VCardContact {
	private String fullName;
	private String cell;
	private String userImg;

	public VCardContact(String fullName, String cell, String userImg) {
		this.fullName = fullName;
		this.cell = cell;
		this.userImg = userImg;
	}

	public String getFullName() {
		return fullName;
	}

	public String getCell() {
		return cell;
	}

	public String getUserImg() {
		return userImg;
	}
}
