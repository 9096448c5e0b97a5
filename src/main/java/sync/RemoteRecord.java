/*
 * One element of a page's results array, filled by Jackson in fetchRecords: public fields bookId,
 * chapter, name, position, content and objectId2 with plain getters and setters, plus the fields
 * inherited from SyncRecord; download copies bookId, chapter, name and position into a local
 * Bookmark.
 */
package sync;

public class RemoteRecord extends SyncRecord {
	
	public String bookId;
	public String getBookId() {
		return bookId;
	}
	public int getChapter() {
		return chapter;
	}
	public String getName() {
		return name;
	}
	public double getPosition() {
		return position;
	}
	public int chapter;
	public String name;
	public double position;
	public String content;
	public String objectId2;
	
	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}
	public String getObjectId2() {
		return objectId2;
	}
	
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public void setChapter(int chapter) {
		this.chapter = chapter;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPosition(double position) {
		this.position = position;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setObjectId2(String objectId2) {
		this.objectId2 = objectId2;
	}
}
