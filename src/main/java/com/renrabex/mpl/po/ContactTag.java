package com.renrabex.mpl.po;

import java.io.Serializable;

/**
 * 标签（t_contact_tag）
 */
public class ContactTag implements Serializable {
	private static final long serialVersionUID = 1L;

	private long tagId;
	private long contactId;
	private int dataType;
	private String tagName;
	private String tagValue;

	public ContactTag(long tagId, long contactId, int dataType, String tagName, String tagValue) {
		this.tagId = tagId;
		this.contactId = contactId;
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
