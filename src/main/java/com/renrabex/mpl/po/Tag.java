/*
 * Shared base of the three tag row types; its fields are set once through the protected
 * constructor and have only getters, so a tag never changes after creation.
 */
package com.renrabex.mpl.po;

import java.io.Serializable;

/**
 * 标签：t_user_tag、t_circle_tag、t_contact_tag 共有的列
 */
public abstract class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	private int dataType;
	private String tagName;
	private String tagValue;

	protected Tag(int dataType, String tagName, String tagValue) {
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
