/*
 * Builds a new SAX XMLReader on each call from the platform's default SAXParserFactory, turning
 * off external general and parameter entities where the parser allows it. The SAX-based tasks here
 * use it to parse their responses.
 */
package app.task;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XmlReaderFactory {
	public static XMLReader createXmlReader()
			throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// external entities are not loaded
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the parser does not support these features
		}
		return xmlReader;
	}
}
