/*
 * Holder for an asset's online catalogue data, mapped field by field into getters and setters.
 * Nested types describe table-of-contents entries, trial ranges, lending copies, offered formats
 * and related assets. Lists hold them, and Toc nests itself through subTitles to form a tree.
 * Counts, sizes and prices arrive as strings and are left unparsed, and responseCode is the only
 * int field.
 */
package com.ralrelix.domain;

import java.util.List;

/**
 * Asset 線上資料
 */
public class AssetMeta {

	/**
	 * Declared as an inner (non-static) class, like each nested type here, so code outside
	 * AssetMeta needs an existing AssetMeta instance to create one.
	 */
	public class Toc {
		private String page;
		/**
		 * 該標題的次一層級的標題名稱列表
		 */
		private List<Toc> subTitles;
		private String title;

		public String getPage() {
			return page;
		}

		/**
		 * Walking the whole tree means recursing into this list at each level; it is null until
		 * set.
		 */
		public List<Toc> getSubTitles() {
			return subTitles;
		}

		public String getTitle() {
			return title;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public void setSubTitles(List<Toc> subTitles) {
			this.subTitles = subTitles;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	/**
	 * All four fields are strings, so a page count or a time must be parsed by the caller.
	 */
	public class Trial {
		/**
		 * 試閱媒體部分
		 */
		private String media;
		/**
		 * 試閱的 node (電子書單篇試閱用來定位
		 */
		private String node;
		/**
		 * 試閱的頁數 (電子書試閱用
		 */
		private String page;
		/**
		 * 試閱的時間(0-n 秒, data type: time (音像試閱用
		 */
		private String second;

		public String getMedia() {
			return media;
		}

		public String getNode() {
			return node;
		}

		public String getPage() {
			return page;
		}

		public String getSecond() {
			return second;
		}

		public void setMedia(String media) {
			this.media = media;
		}

		public void setNode(String node) {
			this.node = node;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public void setSecond(String second) {
			this.second = second;
		}
	}

	/**
	 * The counts are kept as strings and read back exactly as given.
	 */
	public class Copies {
		/**
		 * 可借閱數
		 */
		private String available;
		private String vendor;
		/**
		 * 等候者數
		 */
		private String waiting;

		public String getAvailable() {
			return available;
		}

		public String getVendor() {
			return vendor;
		}

		public String getWaiting() {
			return waiting;
		}

		public void setAvailable(String available) {
			this.available = available;
		}

		public void setVendor(String vendor) {
			this.vendor = vendor;
		}

		public void setWaiting(String waiting) {
			this.waiting = waiting;
		}
	}

	/**
	 * One entry per offered format; size is a string here, unlike Format.size, which is a long.
	 */
	public class Formats {
		private String mimetype;
		private String size;

		public String getMimetype() {
			return mimetype;
		}

		public String getSize() {
			return size;
		}

		public void setMimetype(String mimetype) {
			this.mimetype = mimetype;
		}

		public void setSize(String size) {
			this.size = size;
		}
	}

	/**
	 * Minimal view of another asset, enough to show its cover and title and to look it up by id or
	 * uuid.
	 */
	public class RelativeAssets {
		private String coverUrl;
		private String id;
		private String title;
		private String uuid;

		public String getCoverUrl() {
			return coverUrl;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getUuid() {
			return uuid;
		}

		public void setCoverUrl(String coverUrl) {
			this.coverUrl = coverUrl;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setUuid(String uuid) {
			this.uuid = uuid;
		}

	}

	private String author;
	/**
	 * Each list field starts null, not empty, and responseCode starts at 0 until its setter runs.
	 */
	private List<Copies> copies;
	private String coverUrl;
	private String description;
	private List<Formats> formats;
	private String id;
	private String likesCount;
	private String price;
	private String publishDate;
	private String publisher;
	private List<RelativeAssets> relativeAssets;
	private int responseCode;
	private String title;
	private List<Toc> toc;
	private Trial trial;
	private String type;
	private String uuid;
	private String viewCount;

	public AssetMeta() {
	}

	public String getAuthor() {
		return author;
	}

	public List<Copies> getCopies() {
		return copies;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Separate from Asset's formats, which use the Format class with download progress.
	 */
	public List<Formats> getFormats() {
		return formats;
	}

	public String getId() {
		return id;
	}

	public String getLikesCount() {
		return likesCount;
	}

	public String getPrice() {
		return price;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public String getPublisher() {
		return publisher;
	}

	public List<RelativeAssets> getRelativeAssets() {
		return relativeAssets;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Holds top-level entries only; deeper entries hang from each Toc's subTitles.
	 */
	public List<Toc> getToc() {
		return toc;
	}

	/**
	 * A single object rather than a list, unlike copies and formats.
	 */
	public Trial getTrial() {
		return trial;
	}

	public String getType() {
		return type;
	}

	public String getUuid() {
		return uuid;
	}

	public String getViewCount() {
		return viewCount;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCopies(List<Copies> copies) {
		this.copies = copies;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFormats(List<Formats> formats) {
		this.formats = formats;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLikesCount(String likesCount) {
		this.likesCount = likesCount;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setRelativeAssets(List<RelativeAssets> relativeAssets) {
		this.relativeAssets = relativeAssets;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setToc(List<Toc> toc) {
		this.toc = toc;
	}

	public void setTrial(Trial trial) {
		this.trial = trial;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

}
