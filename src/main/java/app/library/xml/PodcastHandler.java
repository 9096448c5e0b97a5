/*
 * Builds a list of ResourceRecord objects, one per podcast element, from a SAX parse. startElement
 * resets the text buffer and opens a new record at each podcast tag. endElement copies each child
 * element's trimmed text into that record, and the podcast end tag appends the record to the list
 * created by startDocument.
 */
package app.library.xml;

import app.download.ResourceRecord;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastHandler extends DefaultHandler {
	
	public ResourceRecord podcast;
	public List<ResourceRecord> podcasts;
	public static String podcastTag = "podcast";
	public static String titleTag = "title";
	public static String detailIdTag = "detailid";
	public static String countTag = "count";
	public static String fileUrlTag = "FileURL";
	public static String startTimeTag = "Starttime";
	public static String endTimeTag = "Endtime";
	public static String messageTag = "Message";
	
	public StringBuilder text;

	public List<ResourceRecord> getPodcasts() {
		return podcasts;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
				String value = text.toString().trim();
				// Children map to setters by position: detailid to setName, title to setUrl, count
				// to setVersion, FileURL to setMimeType, Starttime to setSize, Endtime to
				// setModifiedTime and Message to setHash. Matching is case-sensitive, and empty
				// values leave the property unset.
				if (detailIdTag.equals(localName)) {
					if (value.length() != 0)
						podcast.setName(value);
				} else if (titleTag.equals(localName)) {
					if (value.length() != 0)
						podcast.setUrl(value);
				} else if (countTag.equals(localName)) {
					// Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric
					// text, and that exception propagates out of endElement.
					if (value.length() != 0)
						podcast.setVersion(Integer.valueOf(value));
				} else if (fileUrlTag.equals(localName)) {
					if (value.length() != 0)
						podcast.setMimeType(value);
				} else if (startTimeTag.equals(localName)) {
					if (value.length() != 0) 
						podcast.setSize(Long.valueOf(value));
				} else if (endTimeTag.equals(localName)) {
					if (value.length() != 0)
						podcast.setModifiedTime(Long.valueOf(value));
				} else if (messageTag.equals(localName)) {
					if (value.length() != 0)
						podcast.setHash(value);
				} else if (podcastTag.equals(localName)) {
					podcasts.add(podcast);
				}
	}

	@Override
	public void startDocument() throws SAXException {
		podcasts = new ArrayList<ResourceRecord>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
				text = new StringBuilder();
				if (localName.equals(podcastTag))
					podcast = new ResourceRecord();
	}

}
