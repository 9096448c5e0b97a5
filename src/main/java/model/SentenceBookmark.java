package model;

import transfer.TransferBase;

/**
 * A sentence label of an e-book read aloud: the book's serial id, the item (spine) and the
 * sentence within it, with its name, a preview of the text and the cloud-sync fields. Stored by
 * EbookViSiLabelDao.
 */
public class SentenceBookmark extends TransferBase {
	public String bookSerialId;
	public String itemIndex;
	public int sentence;
	public String labelName;
	public String previewText;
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
}
