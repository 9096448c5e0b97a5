/*
 * Mutable title-and-flag holder; hasChild stays false unless set through the two-argument
 * constructor or setHasChild, and is read back through hasChild().
 */
package data;

/**
 * Group item view
 * 
 */
public class GroupItem
{
	private String title;
	// 是否有下級
	private boolean hasChild;

	public GroupItem(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean hasChild()
	{
		return hasChild;
	}

	public void setHasChild(boolean val)
	{
		hasChild = val;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public GroupItem(String title, boolean hasChild)
	{
		this.title = title;
		this.hasChild = hasChild;
	}
}
