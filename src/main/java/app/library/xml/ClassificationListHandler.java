/*
 * Turns nested Classification elements into a tree of Category objects up to three levels deep.
 * startElement raises depthCount, creates a Category from the id and count attributes, and makes
 * it the current item for that level. endElement attaches the finished item to its parent's child
 * list and lowers depthCount. The pending flags decide when a level's child list is replaced with
 * a new one.
 */
package app.library.xml;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.download.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ClassificationListHandler extends DefaultHandler {

	public static String classificationsListTag = "ClassificationsList";
	public static String listTag = "List";
	public static String classificationTag = "Classification";

	public static String idAttr = "id";
	public static String countAttr = "count";
	public static String nameTag = "Name";
	public static String name2Tag = "Name2";


	public List<Category> getClassifications() {
		return classifications;
	}

	public StringBuilder text;
	public List<Category> classifications;
	public Category currentItem;

	public Category level1Item;
	public Category level2Item;
	public Category level3Item;


	public List<Category> level2List;
	public List<Category> level3List;
	
	public String listId;

	/**
	 * 1 inside a top-level Classification, 2 and 3 for nested ones. Deeper elements still raise
	 * it, but their items are never stored.
	 */
	public int depthCount = 0;

	/**
	 * True while the current top-level item has no second-level child yet. The first child's start
	 * tag makes a fresh list and clears the flag, and the parent's end tag sets it again.
	 */
	public boolean pendingLevel2Record = true;


	
	public boolean pendingLevel3Record = true;



	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The buffer is reset only at start tags, so at a parent's end tag it holds the text since
		// the last start tag inside that parent.
		String trimmed = text.toString().trim();

		// Name and Name2 fill the current level's item only while its name is empty, so the first
		// non-empty one wins. Name2 is ignored at the top level.
		if (name2Tag.equals(localName)) {
			if (trimmed.length() != 0) {
				switch (depthCount) {
				case 2:
					if (TextUtils.isEmpty(level2Item.getName()) && trimmed.length() != 0) {
						level2Item.setName(trimmed);
					}
					break;

				case 3:
					if (TextUtils.isEmpty(level3Item.getName()) && trimmed.length() != 0) {
						level3Item.setName(trimmed);
					}
					break;

				default:
					break;
				}
				
			}
		} else if (nameTag.equals(localName)) {

			if (trimmed.length() != 0) {
				
				switch (depthCount) {
				case 1:
					if (TextUtils.isEmpty(level1Item.getName()) && trimmed.length() != 0) {
						level1Item.setName(trimmed);
					}
					break;

				case 2:
					if (TextUtils.isEmpty(level2Item.getName()) && trimmed.length() != 0) {
						level2Item.setName(trimmed);
					}
					break;

				case 3:
					if (TextUtils.isEmpty(level3Item.getName()) && trimmed.length() != 0) {
						level3Item.setName(trimmed);
					}
					break;

				default:
					break;
				}
			}
		} else if (classificationTag.equals(localName)) {
			switch (depthCount) {
			case 3:
				if (trimmed.length() != 0)
					level3Item.setName(trimmed);
				
				if (this.level3List != null){
					this.level3List.add(this.level3Item);
				}

				break;

			case 2:
				if (this.level2List != null) {
					// No level-3 child was seen under this item, so it gets a new empty list
					// instead of the previous sibling's children.
					if (pendingLevel3Record) {
						level3List = new ArrayList<Category>();
					}
					pendingLevel3Record = true;
					// When the name comes from the element's own text, the child list is swapped
					// for an empty one.
					if (TextUtils.isEmpty(level2Item.getName()) && trimmed.length() != 0) {
						level2Item.setName(trimmed);
						level3List = new ArrayList<Category>();
					}
					
					level2Item.setChildren(this.level3List);
					this.level2List.add(this.level2Item);
				}

				break;

			// Example with item A and one child A1. A1's start tag makes a new level-2 list and
			// clears the flag, and A1's end tag adds A1 to that list. At A's end tag the flag is
			// clear, so that list becomes A's children, A is appended to the result and the flag
			// is set again.
			case 1:
				if (pendingLevel2Record) {
					level2List = new ArrayList<Category>();
				}
				pendingLevel2Record = true;
				if (TextUtils.isEmpty(level1Item.getName()) && trimmed.length() != 0) {
					level1Item.setName(trimmed);
					level2List = new ArrayList<Category>();
				}
				
				level1Item.setChildren(this.level2List);
				this.classifications.add(this.level1Item);

				break;

			default:
				break;
			}

			// clean up for next record
			this.depthCount--;
		}

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		text = new StringBuilder();
		

		if (localName.equals(classificationsListTag)) {
			this.setListId(attributes.getValue(listTag));
			classifications = new ArrayList<Category>();
		} else if (localName.equals(classificationTag)) {
			this.depthCount++;
			currentItem = new Category();

			currentItem.setId(attributes.getValue(idAttr));
			currentItem.setCode(attributes.getValue(countAttr));
			
			switch (depthCount) {
			case 1:
				this.level1Item = currentItem;
				break;
			case 2:
				level2Item = currentItem;

				if (pendingLevel2Record) {
					level2List = new ArrayList<Category>();
					pendingLevel2Record = false;
				}

				break;
				
			case 3:

				level3Item = currentItem;
								
				if (pendingLevel3Record) {
					level3List = new ArrayList<Category>();
					pendingLevel3Record = false;
				}

				break;

			default:
				break;
			}
		}
	} 

}
