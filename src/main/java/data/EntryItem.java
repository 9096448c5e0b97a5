package data;

/**
 * An ordinary row of a sectioned list: a title and an optional count shown as its summary.
 */
public class EntryItem implements Item {

	public final String title;
	public final String subtitle;

	public EntryItem(String title, Integer count) {
		this.title = title;
		this.subtitle = count == null ? null : String.valueOf(count);
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
