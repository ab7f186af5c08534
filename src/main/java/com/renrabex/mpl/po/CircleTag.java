package com.renrabex.mpl.po;

import java.io.Serializable;

/**
 * 标签（t_circle_tag）
 */
public class CircleTag implements Serializable {
	private static final long serialVersionUID = 1L;

	private long tagId;
	private int circleId;
	private int dataType;
	private String tagName;
	private String tagValue;

	public CircleTag(long tagId, int circleId, int dataType, String tagName, String tagValue) {
		this.tagId = tagId;
		this.circleId = circleId;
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
