/*
 * Parses a media-types response with SAX into a MediaTypesConfig, which holds the root attributes
 * and message, and a list with one map per File element. startDocument must run first because it
 * creates the list, the first map and the config. A MediaType start stores its type in the current
 * map, and each File adds its attributes, Title and numbered FileURL entries before the map is
 * closed at the File end tag and a new one begins.
 */
package app.library.xml;

import data.MediaTypesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MediaTypesHandler extends DefaultHandler {
	
	public MediaTypesConfig config;
	public List<Map<String, Object>> records;
	public static String typeAttr = "type";
	public static String updateDateAttr = "updateDate";
	public static String resultAttr = "result";
	public static String hasCoReaderAttr = "hasCoReader";
	public static String libraryAttr = "library";
	public static String loanableAttr = "loanable";
	public static String downloadableAttr = "downloadable";
	public static String messageAttr = "message";
	public static String mediaTypesTag = "MediaTypes";
	public static String mediaTypeTag = "MediaType";
	public static String fileTag = "File";
	public static String titleTag = "Title";
	public static String fileUrlTag = "FileURL";
	public static String messageTag = "Message";
	public StringBuilder text;
	public Map<String, Object> currentRecord;
	public String content;
	/**
	 * Number of non-empty FileURL entries in the current File; reset after each File closes.
	 */
	public int fileUrlCount;
	/**
	 * Overwritten at each MediaType start, so after parsing it holds the last MediaType's
	 * updateDate.
	 */
	public String updateDate;

	public MediaTypesHandler() {
		fileUrlCount = 0;
		content = "";
	}

	public MediaTypesConfig getConfig() {
		return config;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
		// content is cleared when an element starts, so an element with no text sees empty content.
		content = text.toString().trim();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (titleTag.equals(localName)) {
			if (content.length() != 0) {
				currentRecord.put(titleTag, content);
			}
		} else if (fileUrlTag.equals(localName)) {
			if (content.length() != 0) {
				// Keys are numbered from 1, so the third non-empty FileURL in a File is stored as
				// FileURL3 and FileURL_Count then reads 3; empty FileURL elements take no number.
				currentRecord.put(fileUrlTag + Integer.toString(fileUrlCount + 1), content.trim());
				fileUrlCount++;
			}
		} else if (fileTag.equals(localName)) {
				// FileURL_Count is stored as an Integer, while the other values in the map are
				// Strings.
				currentRecord.put("FileURL_Count", fileUrlCount);
				records.add(currentRecord);
				currentRecord = new HashMap<String, Object>();
				fileUrlCount = 0;
		} else if (messageTag.equals(localName) && !content.isEmpty()){ 
			config.setMessage(content);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		records = new ArrayList<Map<String, Object>>();
		currentRecord = new HashMap<String, Object>();
		config = new MediaTypesConfig();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		content = "";
		if (fileTag.equals(localName)) {
				currentRecord.put(loanableAttr, attributes.getValue(loanableAttr));
				currentRecord.put(downloadableAttr, attributes.getValue(downloadableAttr));
				currentRecord.put(messageAttr, attributes.getValue(messageAttr));
		} else if (localName.equals(mediaTypesTag)) {
			// Root attributes that are absent are passed to the config as null.
			config.setResult(attributes.getValue(resultAttr));
			config.setHasCoReader(attributes.getValue(hasCoReaderAttr));
			config.setLibrary(attributes.getValue(libraryAttr));
		} else if (localName.equals(mediaTypeTag)) {
			// The type goes into the map that the next File completes, so a MediaType followed by
			// two File elements puts its type only in the first File's record.
			currentRecord.put(typeAttr, attributes.getValue(typeAttr));
			updateDate = attributes.getValue(updateDateAttr);
		}
	}
}
