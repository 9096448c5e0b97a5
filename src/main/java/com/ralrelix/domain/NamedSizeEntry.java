/*
 * A name with an integer size, plus the id, status and timestamp fields it inherits from
 * TimedRecord.
 */
package com.ralrelix.domain;

public class NamedSizeEntry extends TimedRecord {
	public NamedSizeEntry(String name, int size) {
		this.name = name;
		this.size = size;
	}
	public String name;
	public int size;

	public String getName() {
		return name;
	}
	public int getSize() {
		return size;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSize(int size) {
		this.size = size;
	}
}
