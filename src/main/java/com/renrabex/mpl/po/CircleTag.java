/*
 * Tag row type for t_circle_tag, handing data type, name and value to Tag.
 */
package com.renrabex.mpl.po;

/**
 * 标签（t_circle_tag）
 */
public class CircleTag extends Tag {
	private static final long serialVersionUID = 1L;

	public CircleTag(long tagId, int circleId, int dataType, String tagName, String tagValue) {
		super(dataType, tagName, tagValue);
	}
}
