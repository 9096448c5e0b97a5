/*
 * Describes one cached item: its id and title, the local path of its copy, the remote URL it came
 * from, and its size in bytes, all kept in plain fields without checks.
 */
package com.ralrelix.domain;

public class CacheInfo {
	public String id;
	public String localPath;
	public String remoteUrl;
	public String title;
	public int sizeBytes;
	
	public String getLocalPath() {
		return localPath;
	}
	public String getRemoteUrl() {
		return remoteUrl;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public int getSizeBytes() {
		return sizeBytes;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setSizeBytes(int sizeBytes) {
		this.sizeBytes = sizeBytes;
	}	
}
