/*
 * Holds one component file of an asset, such as a page image or audio clip: its remote URL and
 * local path, checksum, key, MIME type and kind. The constructor fills the descriptive fields and
 * passes type and key through their setters. Page count, segment count and file size start at zero
 * and are set later by their own setters.
 */
package com.ralrelix.domain;

/**
 * Reference to an asset (book, magazine, etc) component such as a page image, audio clip, etc
 * 
 *
 */
public class AssetFile {
	/**
	 * Kinds of component file. Each constant carries a text value that can differ from its name;
	 * for example, THUMBPAGE gives thumbPage and ENCRYPTION gives encryptionXML.
	 */
	public enum FileType {
		PAGE("page"),
		SLIDE("slide"),
		AUDIO("audio"),
		TEXT("text"),
		VIDEO("video"),
		IMAGE("image"),
		INFO("info"),
		ICON("icon"),
		EPUB("epub"),
		THUMBZIP("thumbzip"),
		THUMBPAGE("thumbPage"),
		ENCRYPTION("encryptionXML"),
		/**
		 * TOTALZIP has the same value text as EPUB, so the value alone cannot tell the two apart.
		 */
		TOTALZIP("epub"),
		SOLRINDEX("solrindex"),
		M3U8("m3u8"),
		M3U8KEY("m3u8Key");
		
		public String value;
		private FileType(String value) {
			this.value = value;
		}
		
	};
	public String name;
	public String checksum;
	public String key;
	public String url;
	public String path;
	public String mimeType;
	/**
	 * These stay zero until a setter supplies them, because the constructor does not take them.
	 */
	public int pageCount = 0;
	public int segmentCount = 0;
	public int fileSize = 0;
	public FileType type;
	public boolean required;
	public String getName() {
		return name;
	}
	public AssetFile(String name, String url, String path, String checksum, String key, String mimeType, FileType type, boolean required) {
		this.name = name;
		this.url = url;
		this.path = path;
		this.checksum = checksum;
		this.mimeType = mimeType;
		this.setType(type);
		
		this.setKey(key);
		this.required = required;
	}
	public String getPath() {
		return path;
	}
	public String getMimeType() {
		return mimeType;
	}
	public int getFileSize() {
		return fileSize;
	}
	public String getUrl() {
		return url;
	}
	public String getKey() {
		return key;
	}
	public String getChecksum() {
		return checksum;
	}
	public int getPageCount() {
		return pageCount;
	}
	public int getSegmentCount() {
		return segmentCount;
	}
	public FileType getType() {
		return type;
	}
	public boolean isRequired() {
		return required;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}
	public void setType(FileType type) {
		this.type = type;
	}

}
