/*
 * A filter's display label plus its selected flag, Java-serializable.
 */
package app.library;

import java.io.Serializable;

/**
 * 過濾選項的物件。
 */
public class SelectableFilterOption implements Serializable{
	public String label;
	public boolean selected;
	
	public SelectableFilterOption(){}
}
