package model;

import transfer.TransferBase;

/**
 * A position label of an e-book: the book's serial id, the item (spine) it is in and the ratio of
 * the node within it or its CFI, with its name and the cloud-sync fields. Stored by
 * EbookLabelDao, EpubBookmarkDao and the annotation BookmarkDao.
 */
public class Bookmark extends TransferBase {
	public String bookSerialId;
	public String itemIndex;
	public double rationOfNode;
	public String labelName;
	public String cfi;
	public String spineId;
	public int spineIndex;
	public String status;
	public String chapterTitle;
	public String mediaType;
	public String userId;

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

	public double getRationOfNode() {
		return rationOfNode;
	}

	public void setRationOfNode(double rationOfNode) {
		this.rationOfNode = rationOfNode;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getCfi() {
		return cfi;
	}

	public void setCfi(String cfi) {
		this.cfi = cfi;
	}

	public String getSpineId() {
		return spineId;
	}

	public void setSpineId(String spineId) {
		this.spineId = spineId;
	}

	public int getSpineIndex() {
		return spineIndex;
	}

	public void setSpineIndex(int spineIndex) {
		this.spineIndex = spineIndex;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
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
}
