/*
 * Builds SectionGroup objects from Group elements. Groupname text becomes the group title. Each
 * Category becomes a Section, titled from its id attribute and holding its trimmed text, and is
 * added to the open group. Groupname and Category must sit inside a Group, since they write to the
 * group field.
 */
package app.library.xml;

import java.util.ArrayList;
import java.util.List;

import app.download.Section;
import app.download.SectionGroup;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupHandler extends DefaultHandler {

	public final String groupTag = "Group";
	public final String groupnameTag = "Groupname";
	public final String categoryTag = "Category";

	public StringBuilder text;
	public SectionGroup group;
	public Section category;
	
	public List<SectionGroup> groups;

	public List<SectionGroup> getGroups() {
		return groups;
	}

	public GroupHandler() {
		// Created once per handler, so reusing the same instance for another parse appends to this
		// list.
		groups = new ArrayList<SectionGroup>();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	} // end

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		String trimmed =  text.toString().trim();

		if (groupTag.equals(localName)) {
			groups.add(group);

		} else if (groupnameTag.equals(localName)) {
			group.setTitle(trimmed);
		} else if (categoryTag.equals(localName)) {
			category.setContent(trimmed);
			group.addSection(category);
		} 
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();
		if (groupTag.equals(localName)) {
			group = new SectionGroup();
		} else if (categoryTag.equals(localName)) {
			category = new Section();
			category.setTitle(attributes.getValue("id"));
		}
	} // end startElement

} // end class
