/*
 * Pairs a code with a display name, a count and a sort order, all read and written through plain
 * accessors without checks.
 */
package com.ralrelix.domain;

public class CodeEntry {
	public String code;
	
	
	public int getCount() {
		return count;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	public String getCode() {
		return code;
	}
	public String getName() {
		return name;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setName(String name) {
		this.name = name;
	}


	public String name;
	public int count;
	public int sortOrder;
}
