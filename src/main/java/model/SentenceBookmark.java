package model;

import java.util.Date;

import sync.SyncStatus;

/**
 * A sentence label of an e-book read aloud: the book's serial id, the item (spine) and the
 * sentence within it, with its name, a preview of the text and the cloud-sync fields. Stored by
 * EbookViSiLabelDao.
 */
public class SentenceBookmark {
	public String bookSerialId;
	public String itemIndex;
	public int sentence;
	public String labelName;
	public String previewText;
	public String mediaType;
	public String userId;

	public String syncObjectId;
	public long syncCreateTime;
	public long syncUpdateTime;
	public long syncTime;
	public SyncStatus syncStatus = SyncStatus.ACTIVE;

	/**
	 * Marks a new label: created and updated now (in seconds, as the sync tasks count them),
	 * active, not yet synced.
	 */
	public void prepare() {
		long now = new Date().getTime() / 1000;
		syncCreateTime = now;
		syncUpdateTime = now;
		syncStatus = SyncStatus.ACTIVE;
	}

	public String getBookSerialId() {
		return bookSerialId;
	}

	public void setBookSerialId(String bookSerialId) {
		this.bookSerialId = bookSerialId;
	}

	public String getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(String itemIndex) {
		this.itemIndex = itemIndex;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public int getSentence() {
		return sentence;
	}

	public void setSentence(int sentence) {
		this.sentence = sentence;
	}

	public String getPreviewText() {
		return previewText;
	}

	public void setPreviewText(String previewText) {
		this.previewText = previewText;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSyncObjectId() {
		return syncObjectId;
	}

	public void setSyncObjectId(String syncObjectId) {
		this.syncObjectId = syncObjectId;
	}

	public long getSyncCreateTime() {
		return syncCreateTime;
	}

	public void setSyncCreateTime(long syncCreateTime) {
		this.syncCreateTime = syncCreateTime;
	}

	public long getSyncUpdateTime() {
		return syncUpdateTime;
	}

	public void setSyncUpdateTime(long syncUpdateTime) {
		this.syncUpdateTime = syncUpdateTime;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}
}
