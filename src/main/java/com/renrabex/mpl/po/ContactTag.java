/*
 * Tag row type for t_contact_tag, handing data type, name and value to Tag.
 */
package com.renrabex.mpl.po;

/**
 * 标签（t_contact_tag）
 */
public class ContactTag extends Tag {
	private static final long serialVersionUID = 1L;

	public ContactTag(long tagId, long contactId, int dataType, String tagName, String tagValue) {
		super(dataType, tagName, tagValue);
	}
}
