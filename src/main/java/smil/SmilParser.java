/*
 * Parses a SMIL file at a path into a list of EpubMedia, one per par element in document order.
 * Element names are matched with any namespace prefix removed. The file stream is closed in
 * finally even when parsing fails, and parse errors reach the caller.
 */
package smil;

import com.ralrelix.epub.domain.EpubMedia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an EPUB 3 media-overlay SMIL file: one EpubMedia per &lt;par&gt;, in document order, with
 * the par id, the text element id (the fragment of &lt;text src&gt;), and the &lt;audio&gt; src,
 * clipBegin and clipEnd as written.
 */
public class SmilParser {

    public static List<EpubMedia> parse(String path) throws Exception {
        List<EpubMedia> list = new ArrayList<EpubMedia>();
        InputStream in = new FileInputStream(new File(path));
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External DTDs and entities are read as empty, so nothing outside the book is fetched.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(in);
            // Every element is walked and filtered by local name because getElementsByTagName
            // matches the qualified name, so asking for "par" would miss a prefixed "smil:par".
            NodeList pars = doc.getElementsByTagName("*");
            for (int i = 0; i < pars.getLength(); i++) {
                Element par = (Element) pars.item(i);
                if (!"par".equals(localName(par))) continue;
                EpubMedia media = new EpubMedia();
                // DOM getAttribute gives an empty string, not null, for an absent attribute, so
                // missing values are stored as empty.
                media.setId(par.getAttribute("id"));
                // These are all descendants; when a par holds several text or audio elements, the
                // last one in document order wins, as each overwrites the fields.
                NodeList children = par.getElementsByTagName("*");
                for (int j = 0; j < children.getLength(); j++) {
                    Element child = (Element) children.item(j);
                    if ("text".equals(localName(child))) {
                        String src = child.getAttribute("src");
                        // Keeps what follows '#': "ch1.xhtml#p12" gives "p12"; with no '#',
                        // indexOf returns -1 and the whole src is kept.
                        media.setTextSrc(src.substring(src.indexOf('#') + 1));
                    } else if ("audio".equals(localName(child))) {
                        media.setSrc(child.getAttribute("src"));
                        media.setClipBegin(child.getAttribute("clipBegin"));
                        media.setClipEnd(child.getAttribute("clipEnd"));
                    }
                }
                list.add(media);
            }
        } finally {
            in.close();
        }
        return list;
    }

    private static String localName(Element e) {
        String name = e.getNodeName();
        // Drops everything up to the first colon: "smil:par" gives "par"; a name with no colon
        // comes back unchanged.
        return name.substring(name.indexOf(':') + 1);
    }
}
