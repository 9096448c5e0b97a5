/*
 * One server record from the shared tag collection, bound by Jackson from the "results" array in
 * the loadPage methods of SyncEbookTask and SyncTagTask. Its mediaType decides which task keeps
 * it: "EBook" goes to SyncEbookTask, and "MP3" or "EBrailleBook" goes to SyncTagTask. Only
 * SyncTagTask joins holdId onto the book id to build its local key.
 */
package sync;

public class BookSyncRecord extends SyncRecord {

	public String bookId;
	public String holdId;
	public String content;
	public String part;
	public String name;
	public String mediaType;
	public String sentence;
	public long time;
	public int chapter;

	public void setTime(long time) {
		this.time = time;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBookId() {
		return bookId;
	}

	public int getChapter() {
		return chapter;
	}

	public String getHoldId() {
		return holdId;
	}

	public String getPart() {
		return part;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getSentence() {
		return sentence;
	}

	public long getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public void setHoldId(String holdId) {
		this.holdId = holdId;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

}
