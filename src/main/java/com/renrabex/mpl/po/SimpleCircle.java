/*
 * Serializable, trimmed circle record: id, name, image, code, owner id, sync data version, sync
 * contact id, sync status and a changed flag. The three-argument constructor leaves the code null
 * and the sync values and owner at 0. The eight-argument constructor sets everything except
 * changed. In both, changed starts false, and only setChanged alters it.
 */
package com.renrabex.mpl.po;

import java.io.Serializable;

public class SimpleCircle implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1923486303024182295L;
	private int circleId;
	private String circleName;
	private String circleImage;
	private String circleCode;
	private boolean changed;
	/**
	 * int here, while Circle and Contact hold dataVersion as a String; callers convert between
	 * them.
	 */
	private int syncDataVersion;
	private long syncContactId;
	private int syncStatus;
	private long ownerId;
	
	public SimpleCircle(int circleId, String circleName, String circleImage) {
		this.circleId = circleId;
		this.circleName = circleName;
		this.circleImage = circleImage;
	}
	
	public SimpleCircle(int circleId, String circleName, String circleImage,
			String circleCode, int syncDataVersion, long syncContactId,
			int syncStatus,long ownerId) {
		this.circleId = circleId;
		this.circleName = circleName;
		this.circleImage = circleImage;
		this.circleCode = circleCode;
		this.syncDataVersion = syncDataVersion;
		this.syncContactId = syncContactId;
		this.syncStatus = syncStatus;
		this.ownerId = ownerId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
	
	public int getSyncDataVersion() {
		return syncDataVersion;
	}

	public void setSyncDataVersion(int syncDataVersion) {
		this.syncDataVersion = syncDataVersion;
	}

	public long getSyncContactId() {
		return syncContactId;
	}

	public void setSyncContactId(long syncContactId) {
		this.syncContactId = syncContactId;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	public int getCircleId() {
		return circleId;
	}
	public void setCircleId(int circleId) {
		this.circleId = circleId;
	}
	public String getCircleName() {
		return circleName;
	}
	public void setCircleName(String circleName) {
		this.circleName = circleName;
	}
	public String getCircleImage() {
		return circleImage;
	}
	public void setCircleImage(String circleImage) {
		this.circleImage = circleImage;
	}
	public String getCircleCode() {
		return circleCode;
	}
	public void setCircleCode(String circleCode) {
		this.circleCode = circleCode;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	
}
