package com.renrabex.mpl.po;

import java.io.Serializable;

/**
 * 标签（t_user_tag）
 */
public class UserTag implements Serializable {
	private static final long serialVersionUID = 1L;

	private long tagId;
	private long userId;
	private int dataType;
	private String tagName;
	private String tagValue;

	public UserTag(long tagId, long userId, int dataType, String tagName, String tagValue) {
		this.tagId = tagId;
		this.userId = userId;
		this.dataType = dataType;
		this.tagName = tagName;
		this.tagValue = tagValue;
	}

	public int getDataType() {
		return dataType;
	}

	public String getTagName() {
		return tagName;
	}

	public String getTagValue() {
		return tagValue;
	}
}
