package data;

/**
 * List item that may be a section header
 * 
 */
public interface Item
{
	/**
	 * True when this entry is a section header rather than an ordinary row.
	 */
	public boolean isSection();
}
