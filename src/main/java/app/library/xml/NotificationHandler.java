/*
 * Collects one TimedRecord per message element, appended at its end tag. The start tag creates the
 * record and stamps it from the date attribute. body and to elements inside fill its title and
 * URL.
 */
package app.library.xml;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.download.TimedRecord;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationHandler  extends DefaultHandler {
	
	public static String perNotificationTag = "pernotification";
	public static String messageTag = "message";

	public static String dateAttr = "date";
	public static String bodyTag = "body";
	public static String toTag = "to";
	
	public TimedRecord notification;
	public List<TimedRecord> notifications;
	public StringBuilder text;

	public List<TimedRecord> getNotifications() {
		return notifications;
	}

	
	
	public NotificationHandler() {
		notifications   = new ArrayList<TimedRecord>();
	}


	/*
	 * Specific parsing methods
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		text.append(ch, start, length);

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		String trimmed =  text.toString().trim();

		// Empty body or to text leaves the title or URL untouched.
		if (bodyTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  notification.setTitle(trimmed);
			}
		} else if (toTag.equals(localName) ) {
			if (trimmed.length() != 0) {
			  notification.setUrl(trimmed);
			}
		
		}else if (messageTag.equals(localName) ) {
			notifications.add(notification);
		}
	
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

			text = new StringBuilder();
			
		if (localName.equals(this.messageTag) == true) {
			notification = new TimedRecord();
			
			String date = attributes.getValue(dateAttr);

        	Date notifyDate;
        	// The pattern is year/month/day separated by slashes. Parsing uses the default time
        	// zone, so the timestamp is local midnight of that day, in milliseconds since the
        	// epoch.
        	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

			try {
				 notifyDate = dateFormat.parse(date);
				 notification.setTimestamp(notifyDate.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} 
	} // end startElement

} // end class
