/*
 * Reads a book's table of contents, either an NCX navMap or an EPUB 3 nav document, into a flat
 * list of CategoryNode entries. parseToc loads the file and sets the namespace prefix and base
 * directory. It then hands each top-level navPoint to parseNavPoint, or each toc li to
 * parseTocEntry, and both of those recurse into nested entries. Every entry, at any depth, is
 * appended to mEntries in document order, parent before children, and getEntries exposes that
 * shared list.
 */
package app.reader2;

import android.text.TextUtils;

import app.pagecache.PageCache;
import app.welderia.FileUtils;
import com.ralrelix.domain.AbstractDRMHelper;
import com.ralrelix.domain.CategoryNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TocParser {
    /**
     * parseToc does not clear this list, so a second parse appends after the first parse's
     * entries.
     */
    public List<CategoryNode> mEntries;
    /**
     * Element-name prefix such as "ncx:". parseToc sets it before either parse method uses it.
     */
    public String nsPrefix = "";

    public TocParser() {
        mEntries = new ArrayList<CategoryNode>();
    }

    /**
     * The label comes from the first child of an element inside navLabel, and the last such
     * element wins. It is prefixed with one "<~>" per level, so level 2 gives "<~><~>Title". The
     * entry is added only when a content element is found, with id set to baseDir plus its src.
     * Nested results are reached through mEntries, not through the returned node.
     */
    public final CategoryNode parseNavPoint(Node node, String baseDir, boolean descend, int level) {
        CategoryNode cn = new CategoryNode();

        NamedNodeMap attr = node.getAttributes();
        cn.name = attr.getNamedItem("id").getNodeValue();

        // number of skipped child nodes
        int pNsCnt = 0;

        NodeList nodes = node.getChildNodes();
        for (int ii = 0, length = nodes.getLength(); ii < length; ii++) {

            // skip garbage
            node = nodes.item(ii);
            if (node.getNodeName().equals("#text") || node.getNodeName() == null ||
                    node.getAttributes() == null) {
                // Text nodes and nodes without attributes are counted so that the descent test
                // below sees only element children.
                pNsCnt++;
                continue;
            }

            if (node.getNodeName().equals(nsPrefix + "navLabel")) {
                NodeList nodes2 = node.getChildNodes();
                for (int jj = 0, length2 = nodes2.getLength(); jj < length2; jj++) {

                    Node node2 = nodes2.item(jj);
                    if (node2.getNodeName().equals("#text") || node2.getNodeName() == null ||
                            node2.getAttributes() == null ||
                            node2.getFirstChild() == null) {
                        continue;
                    }

                    StringBuffer b = new StringBuffer();
                    for (int kk = 0; kk < level; ++kk) {
                        b.append("<~>");
                    }
                    cn.url = b.toString() + node2.getFirstChild().getNodeValue();
                }
            }

            if (node.getNodeName().equals(nsPrefix + "content")) {
                attr = node.getAttributes();
                cn.id = new StringBuilder(baseDir)
                        .append(attr.getNamedItem("src").getNodeValue()).toString();

                // Nested entries get an empty children list and top-level ones get null; this
                // class puts nothing into that list.
                cn.children = descend ? new ArrayList<CategoryNode>() : null;
                mEntries.add(cn);
            }
        }

        // start descending
        if (nodes.getLength() - pNsCnt > 2) {
            for (int ii = 0, length = nodes.getLength(); ii < length; ii++) {
                node = nodes.item(ii);

                if (node.getNodeName().equals("#text") || node.getNodeName() == null ||
                        node.getAttributes() == null) {
                    continue;
                }

                if (node.getNodeName().equals(nsPrefix + "navPoint")) {
                    parseNavPoint(node, baseDir, true, level + 1);
                }
            }
        }
        return cn;
    }

    /**
     * Paths are joined by plain concatenation, so dir needs its trailing separator. A missing file
     * leaves mEntries untouched.
     */
    public void parseToc(AbstractDRMHelper dh, String dir, String tocFile) {
        File file = new File(dir.concat(tocFile));
        if (!file.exists()) {
            return;
        }

        String ncx = null;
        byte[] b = null;
        try {
            b = dh.convertFile(PageCache.tag, dir + tocFile).getData();
            ncx = new String(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The DRM helper's text is used unless it threw, is empty or lacks "nav"; in those cases
        // the raw file bytes are parsed instead.
        if (TextUtils.isEmpty(ncx) || !ncx.contains("nav"))
            b = FileUtils.readBytes(new File(dir.concat(tocFile)));
        Document doc = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs from being resolved where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(b));
            doc.getDocumentElement().normalize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc != null) {
            // Prefix comes from the root element of the document: "ncx:ncx" gives "ncx:".
            String n = doc.getDocumentElement().getNodeName();
            nsPrefix = "";
            if (n.contains(":")) {
                nsPrefix = new StringBuilder(nsPrefix).append(n.split(":")[0]).append(":").toString();
            }

            // Directory part of tocFile with its trailing slash, e.g. OEBPS/toc.ncx gives OEBPS/,
            // used to make entry paths relative to dir.
            String baseDir = "";
            if (tocFile.contains("/")) {
                baseDir = tocFile.substring(0, tocFile.lastIndexOf("/") + 1);
            }

            NodeList list = null;
            // The EPUB 3 nav branch is tried only when the document has no navMap.
            if ((list = doc.getElementsByTagName(nsPrefix + "navMap")).getLength() > 0) {

                for (int i = 0, cnt = list.getLength(); i < cnt; ++i) {

                    Element e = (Element) list.item(i);
                    NodeList nodes = e.getChildNodes();
                    for (int ii = 0, length = nodes.getLength(); ii < length; ii++) {
                        Node node = nodes.item(ii);
                        // Only direct navPoint children of navMap start at level 0; deeper ones
                        // are reached by recursion.
                        if ((new StringBuilder(nsPrefix)
                                .append("navPoint")).toString().equals(node.getNodeName())
                                && node.getAttributes() != null) {
                            parseNavPoint(node, baseDir, false, 0);
                        }
                    }
                }
            } else if ((list = doc.getElementsByTagName(nsPrefix + "nav")).getLength() > 0) {

                for (int i = 0; i < list.getLength(); ++i) {
                    Element e = (Element) list.item(i);
                    // getAttribute gives an empty string when the attribute is absent, so only nav
                    // elements marked toc are read.
                    if (e.getAttribute("epub:type") != null &&
                            e.getAttribute("epub:type").equals("toc")) {

                        NodeList nodes = e.getChildNodes();
                        for (int ii = 0, length = nodes.getLength(); ii < length; ii++) {
                            Node node = nodes.item(ii);
                            // Only ol elements directly under nav, and their direct li children,
                            // become top-level entries.
                            if ((nsPrefix + "ol").equals(node.getNodeName())
                                    && node.getAttributes() != null) {

                                NodeList nodes2 = node.getChildNodes();
                                for (int jj = 0, length2 = nodes2.getLength(); jj < length2; jj++) {

                                    Node node2 = nodes2.item(jj);
                                    if ((nsPrefix + "li").equals(node2.getNodeName()) && node2.getAttributes() != null) {
                                        parseTocEntry(node2, baseDir, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one li. Its a element supplies the label from its text and the id from href, and the
     * entry is then added to mEntries. A nested ol recurses with descend set to true. Unlike NCX
     * labels, these get no level prefix.
     */
    public final CategoryNode parseTocEntry(Node node, String baseDir, boolean descend) {
        CategoryNode cn = new CategoryNode();
        NodeList nodes = node.getChildNodes();
        for (int ii = 0, length = nodes.getLength(); ii < length; ii++) {
            node = nodes.item(ii);
            if (node.getNodeName() == null || node.getNodeName().equals("#text") || node.getAttributes() == null) {
                continue;
            }
            if (node.getNodeName().equals(nsPrefix + "a")) {
                cn.url = node.getTextContent();
                NamedNodeMap attr = node.getAttributes();
                String url = attr.getNamedItem("href").getNodeValue();
                // With baseDir OEBPS/, href ../OEBPS/ch1.xhtml is cut at OEBPS/ to give
                // OEBPS/ch1.xhtml, and ch1.xhtml becomes OEBPS/ch1.xhtml. An empty baseDir keeps
                // href as it is.
                cn.id = baseDir.length() > 0 && url.contains(baseDir) ? url.substring(url.indexOf(baseDir)) : baseDir + url;
                cn.children = descend ? new ArrayList<CategoryNode>() : null;
                mEntries.add(cn);
            }
            if (node.getNodeName().equals(nsPrefix + "ol")) {
                NodeList nodes2 = node.getChildNodes();
                for (int jj = 0, length2 = nodes2.getLength(); jj < length2; jj++) {
                    Node node2 = nodes2.item(jj);
                    if ((nsPrefix + "li").equals(node2.getNodeName()) && node2.getAttributes() != null) {
                        parseTocEntry(node2, baseDir, true);
                    }
                }
            }
        }
        return cn;
    }

    public List<CategoryNode> getEntries() {
        // Returns the live list, so later parses also change what callers hold.
        return mEntries;
    }

}
