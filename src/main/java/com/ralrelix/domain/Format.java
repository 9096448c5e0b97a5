/*
 * Serializable per-format record of an asset's file: its mimetype, total size, download progress,
 * last read time and a new-file flag.
 */
package com.ralrelix.domain;

import java.io.Serializable;

public class Format implements Serializable {

	private String assetSerialId;
	/**
	 * 書本檔案總容量
	 */
	private long size;

	private String mimetype;

	/**
	 * 已下载chapter
	 */
	private long downloadedItem;
	/**
	 * 總章節數,或所需下載的NONEPUB檔案大小
	 */
	private long totalItem;
	/**
	 * 最後閱讀時間
	 */
	private long lastReadTime;
	/**
	 * 是否有新的檔案
	 */
	private boolean hasNewFile = false;

	public Format() {
	}

	public String getAssetSerialId() {
		return assetSerialId;
	}

	public long getDownloadedItem() {
		return downloadedItem;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public String getMimetype() {
		return mimetype;
	}

	public long getSize() {
		return size;
	}

	/**
	 * The unit depends on the mimetype, so callers must read it in the matching unit before
	 * comparing it with downloadedItem.
	 */
	public long getTotalItemOrSize() {
		return totalItem;
	}

	public boolean isHasNewFile() {
		return hasNewFile;
	}

	public void setAssetSerialId(String assetSerialId) {
		this.assetSerialId = assetSerialId;
	}

	public void setDownloadedItem(long downloadedItem) {
		this.downloadedItem = downloadedItem;
	}

	/**
	 * Starts false on a new Format and changes only through this setter.
	 */
	public void setHasNewFile(boolean hasNewFile) {
		this.hasNewFile = hasNewFile;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	/**
	 * size and totalItem are independent fields, even though both may hold a byte count.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	public void setTotalItemOrSize(long totalItem) {
		this.totalItem = totalItem;
	}
}
