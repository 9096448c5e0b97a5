package com.ralrelix.domain;

/**
 * Adds name, size and path to TimedRecord. The constructor does not call reset, so id, status and
 * the timestamps start as null and 0.
 */
public class PathSizeEntry extends TimedRecord {
	public String name;
	public int size;
	public String path;
	
	public PathSizeEntry(String name, int size, String path) {
		this.name = name;
		this.size = size;
		this.path = path;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}
}
