/*
 * Serializable bean holding one timeline post: ids, text content, timestamps, a post date string,
 * type, top and counters. Every field is boxed, so a missing value stays null instead of
 * defaulting to zero.
 */
package com.renrabex.time.po;

import java.io.Serializable;

/**
 * 微帖（t_timeline_post）
 */
public class TimelinePost implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Long postId;
	private Long userId;
	private Integer circleId;
	private String content;
	/**
	 * createTime and modifyTime are Long values, while postDate is held separately as a String.
	 */
	private Long createTime;
	private Long modifyTime;
	private String postDate;
	private Integer postType;
	/**
	 * top is a boxed Integer like the counters, so unboxing it while null throws
	 * NullPointerException.
	 */
	private Integer top;
	/**
	 * Counters may be null; adding to one through auto-unboxing throws NullPointerException unless
	 * it is set first.
	 */
	private Integer replyCount;
	private Integer photoCount;
	private Integer voteCount;
	private Integer favoriteCount;

	public Long getPostId() {
		return postId;
	}

	public void setPostId(Long postId) {
		this.postId = postId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getCircleId() {
		return circleId;
	}

	public void setCircleId(Integer circleId) {
		this.circleId = circleId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public Long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public Integer getPostType() {
		return postType;
	}

	public void setPostType(Integer postType) {
		this.postType = postType;
	}

	public Integer getTop() {
		return top;
	}

	public void setTop(Integer top) {
		this.top = top;
	}

	public Integer getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(Integer replyCount) {
		this.replyCount = replyCount;
	}

	public Integer getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(Integer photoCount) {
		this.photoCount = photoCount;
	}

	public Integer getVoteCount() {
		return voteCount;
	}

	public void setVoteCount(Integer voteCount) {
		this.voteCount = voteCount;
	}

	public Integer getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(Integer favoriteCount) {
		this.favoriteCount = favoriteCount;
	}
}
