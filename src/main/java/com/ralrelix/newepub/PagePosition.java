/*
 * A page's location: the index of its spine item plus the page index within it.
 */
package com.ralrelix.newepub;

public class PagePosition {
	public int spineIndex;
	public int pageIndex;
	
	public PagePosition(int spineIndex, int pageIndex) {
		super();
		this.spineIndex = spineIndex;
		this.pageIndex = pageIndex;
	}
	
	public int getSpineIndex() {
		return spineIndex;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
}
