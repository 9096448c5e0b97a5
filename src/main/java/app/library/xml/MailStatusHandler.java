/*
 * Flattens a mail-status XML response into a list of maps, one per Mail element plus one for each
 * List element that contains no Mail. startElement records the MailStatus result, the List type
 * and the Mail caseId. Other elements with text are stored in the current map under their own tag
 * name. listCount numbers List elements until MailStatus closes, and mailCount numbers Mail
 * elements within the current List; both build keys such as List2 and Mail1.
 */
package app.library.xml;

import app.download.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MailStatusHandler extends DefaultHandler {
	
	public Session session;
	public List<Map<String, Object>> records;
	public Map<String, Object> record;
	public String currentElement;
	public StringBuilder text;
	public String pendingText;
	public final String resultTag = "result";
	public final String typeAttr = "type";
	public final String mailStatusTag = "MailStatus";
	public final String listTag = "List";
	public final String mailTag = "Mail";
	public final String caseIdTag = "caseId";
	public final String titleTag = "Title";
	public final String applyDateTag = "ApplyDate";
	public final String processDateTag = "ProcessDate";
	public final String sentDateTag = "SentDate";
	public final String mediaTypeTag = "MediaType";
	public String mailStatus = "";
	public int mailCount = 0;
	public int listCount = 0;
	public int statusCount = 0;
	public String listType = "";

	public MailStatusHandler() {
		session = Session.getInstance();
	}

	public Map<String, Object> getRecord() {
		return record;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		text.toString().getClass();
		currentElement = null;
		if (listTag.equals(localName)) {
			// A List with no Mail children still yields one record holding only its index and
			// type; for example, an empty second List gives List2=2 plus type.
			if (mailCount == 0) {
				record.put(listTag + Integer.toString(listCount), Integer.toString(listCount));	
				record.put(typeAttr, listType);
				records.add(record);
				record = new HashMap<String, Object>();
			}
			mailCount = 0;
			listType = "";
		} else if (mailTag.equals(localName)) {
			// With listCount 2 and this being the List's first Mail, the keys List2=2 and Mail1
			// are added next to caseId and any child fields already collected.
			record.put(listTag + Integer.toString(listCount), Integer.toString(listCount));
			record.put(mailTag + Integer.toString(mailCount + 1), mailStatus);
			mailCount++;
			record.put(typeAttr, listType);
			records.add(record);
			record = new HashMap<String, Object>();
		} else if (mailStatusTag.equals(localName)) {
				// This entry lands in the map that is current when MailStatus closes; that map is
				// never added to records here and is read through getRecord.
				record.put("MailStatus", mailStatus);
				listCount = 0;
		} else {
			// Any other element with non-blank text, such as Title or ApplyDate, is stored under
			// its tag name in the current map.
			if (text != null) {
				String value = text.toString().trim();
				if (value.length() > 0)
					record.put(localName, value);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		records = new ArrayList<Map<String, Object>>();
		record = new HashMap<String, Object>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		if (mailStatusTag.equals(localName)) {
			record.put(resultTag, attributes.getValue(resultTag));
		} else if (listTag.equals(localName)) {
			listType = attributes.getValue(typeAttr);
			listCount++;
		} else if (mailTag.equals(localName)) {
			record.put(caseIdTag, attributes.getValue(caseIdTag));
		}
		currentElement = localName;
	}

}
