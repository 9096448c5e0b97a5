package com.ralrelix.domain;

import java.util.Date;

/**
 * Base class for records with an id, a status string and epoch-millisecond timestamps.
 */
public class TimedRecord  {
	public String id;
	public String status;
	public long createdAt;

	/**
	 * @return the createdAt
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the syncedAt
	 */
	public long getSyncedAt() {
		return syncedAt;
	}

	/**
	 * @return the modifiedAt
	 */
	public long getModifiedAt() {
		return modifiedAt;
	}

	public long syncedAt;
	public long modifiedAt;

	/**
	 * createdAt and modifiedAt both take the same millisecond value from one Date. status becomes
	 * "0" and syncedAt becomes 0.
	 */
	public void reset() {
		Date date = new Date();
		this.setCreatedAt(date.getTime());
		this.setStatus("0");
		this.setSyncedAt(0);
		this.setModifiedAt(date.getTime());
	}
	
	/**
	 * @param createdAt the createdAt to set
	 */
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @param syncedAt the syncedAt to set
	 */
	public void setSyncedAt(long syncedAt) {
		this.syncedAt = syncedAt;
	}
	/**
	 * @param modifiedAt the modifiedAt to set
	 */
	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
		
}
