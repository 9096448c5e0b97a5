/*
 * Adds nothing to DefaultHandler, so every SAX callback keeps its empty default behaviour.
 */
package app.library.xml;

import org.xml.sax.helpers.DefaultHandler;

@Deprecated
public class LegacyDefaultHandler extends DefaultHandler {
}
