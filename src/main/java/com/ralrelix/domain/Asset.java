/*
 * Serializable record for one asset, holding catalogue data, rental dates, read status, per-format
 * download states and the parsed package metadata. Integer codes become enums through the two
 * lookup methods, and setFormatString routes a format string to the epub or non-epub slot.
 * getBookType then reads those slots and their download states to pick a type name.
 */
package com.ralrelix.domain;

import java.io.Serializable;
import java.util.List;

public class Asset implements Serializable {

	/**
	 * Readability of the asset; value holds its integer code.
	 */
	public static enum AssetStatus {
		READABLE(0), UNREADABLE(-1), EXPIRED(-2), RETURNED(-3);

		public int value;

		private AssetStatus(int value) {
			this.value = value;
		}

		/**
		 * Any code other than 0, -1 or -2 maps to RETURNED, so for example 7 and -9 both come back
		 * as RETURNED rather than failing.
		 */
		public static AssetStatus typeOfValue(int value) {
			if (value == 0)
				return READABLE;
			else if (value == -1)
				return UNREADABLE;
			else if (value == -2)
				return EXPIRED;
			else
				return RETURNED;
		}
	}

	public static enum DownloadStatus {
		/**
		 * getBookType treats NOUSE as meaning the format is absent; the other values follow a
		 * download from not started to completed.
		 */
		NOUSE(-1), UN_DOWNLOAD(0), DOWNLOADING(1), PAUSE_DOWNLOAD(2), PROCESSING(
				3), COMPLETED(4), WAIT_DOWNLOAD(5);

		public int value;

		private DownloadStatus(int value) {
			this.value = value;
		}

		/**
		 * Unknown codes, including -1 and anything above 5, map to NOUSE.
		 */
		public static DownloadStatus statusOfValue(int value) {
			if (value == 0)
				return UN_DOWNLOAD;
			else if (value == 1)
				return DOWNLOADING;
			else if (value == 2)
				return PAUSE_DOWNLOAD;
			else if (value == 3)
				return PROCESSING;
			else if (value == 4)
				return COMPLETED;
			else if (value == 5)
				return WAIT_DOWNLOAD;
			else
				return NOUSE;
		}
	}

	private String id;
	private String uuid;
	private String title;
	private String coverUrl;
	private String coverSizeW;
	private String coverSizeH;
	private String issue;
	private String type;
	private OpfMetadata opf;
	
	/**
	 * Publish and edit dates are kept as unparsed strings, while the rental dates below are longs.
	 */
	private String publishDate;
	private String publisher;
	private String epubFormatString;
	private String nonepubFormatString;
	/**
	 * Both start as NOUSE, so a fresh Asset has no book type until one of them is set.
	 */
	private DownloadStatus epubDownloadStatus = DownloadStatus.NOUSE;
	private DownloadStatus nonepubDownloadStatus = DownloadStatus.NOUSE;

	private String entranceId;
	/**
	 * 租借起始日
	 */
	private long startDate;
	/**
	 * 到期日
	 */
	private long expireDate;
	/**
	 * 展延天數
	 */
	private int renewDay;
	private AssetStatus status = AssetStatus.READABLE;
	private ServerConfig trial;
	private String author;
	private String editDate;
	private String userId;
	private String refId;
	private String refType;
	private String serialId;
	
	/**
	 * Stored and returned as the same list reference, so changes a caller makes to it show
	 * through.
	 */
	private List<Format> formats;

	public Asset() {
	}

	/**
	 * Non-epub wins over epub: a set non-epub status with a format string containing "phej" gives
	 * "phej", any other non-null format string gives "hej", and only then does a set epub status
	 * give "epub". For example, non-epub DOWNLOADING with a null format string falls through to
	 * the epub check, and if that is NOUSE too the result is null.
	 */
	public static String getBookType(Asset asset) {
		if (asset.getNonepubDownloadStatus() != DownloadStatus.NOUSE
				&& asset.getNonepubFormatString() != null
				&& asset.getNonepubFormatString().contains("phej"))
			return "phej";
		else if (asset.getNonepubDownloadStatus() != DownloadStatus.NOUSE
				&& asset.getNonepubFormatString() != null
				&& !asset.getNonepubFormatString().contains("phej"))
			return "hej";
		else if (asset.getEpubDownloadStatus() != DownloadStatus.NOUSE)
			return "epub";

		return null;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverSizeH() {
		return coverSizeH;
	}

	public String getCoverSizeW() {
		return coverSizeW;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getEditDate() {
		return editDate;
	}

	public String getEntranceId() {
		return entranceId;
	}

	public DownloadStatus getEpubDownloadStatus() {
		return epubDownloadStatus;
	}

	public String getEpubFormatString() {
		return epubFormatString;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public List<Format> getFormats() {
		return formats;
	}

	public String getId() {
		return id;
	}

	public String getIssue() {
		return issue;
	}

	public DownloadStatus getNonepubDownloadStatus() {
		return nonepubDownloadStatus;
	}

	public String getNonepubFormatString() {
		return nonepubFormatString;
	}

	public OpfMetadata getOpf() {
		return opf;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getRefId() {
		return refId;
	}

	public String getRefType() {
		return refType;
	}

	public int getRenewDay() {
		return renewDay;
	}

	public String getSerialId() {
		return serialId;
	}

	public long getStartDate() {
		return startDate;
	}

	public AssetStatus getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public ServerConfig getTrial() {
		return trial;
	}

	public String getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCoverSizeH(String CoverSizeH) {
		this.coverSizeH = CoverSizeH;
	}

	public void setCoverSizeW(String CoverSizeW) {
		this.coverSizeW = CoverSizeW;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setEditDate(String editDate) {
		this.editDate = editDate;
	}

	public void setEntranceId(String entranceId) {
		this.entranceId = entranceId;
	}

	public void setEpubDownloadStatus(DownloadStatus epubDownloadStatus) {
		this.epubDownloadStatus = epubDownloadStatus;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * The string must not be null; one containing "epub+zip" fills the epub slot, anything else
	 * fills the non-epub slot, and the other slot keeps its old value.
	 */
	public void setFormatString(String formatString) {
		if (formatString.contains("epub+zip"))
			this.epubFormatString = formatString;
		else
			this.nonepubFormatString = formatString;
	}

	public void setFormats(List<Format> formats) {
		this.formats = formats;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public void setNonepubDownloadStatus(DownloadStatus nonepubDownloadStatus) {
		this.nonepubDownloadStatus = nonepubDownloadStatus;
	}

	public void setOpf(OpfMetadata opf) {
		this.opf = opf;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setRefType(String refType) {
		this.refType = refType;
	}

	public void setRenewDay(int renewDay) {
		this.renewDay = renewDay;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setStatus(AssetStatus status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTrial(ServerConfig trial) {
		this.trial = trial;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
