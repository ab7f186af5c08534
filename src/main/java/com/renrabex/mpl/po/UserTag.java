/*
 * A Tag subclass whose constructor passes the data type, name and value up to Tag.
 */
package com.renrabex.mpl.po;

/**
 * 标签（t_user_tag）
 */
public class UserTag extends Tag {
	private static final long serialVersionUID = 1L;

	public UserTag(long tagId, long userId, int dataType, String tagName, String tagValue) {
		super(dataType, tagName, tagValue);
	}
}
