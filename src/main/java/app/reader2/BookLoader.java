package app.reader2;

import com.ralrelix.domain.OpfMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an unpacked book folder: META-INF/container.xml names the OPF, and the OPF gives the
 * metadata, manifest and spine. The OpfMetadata fields are filled the way the readers use them:
 * author = the OPF file path, title = the OPF folder (ending in "/"), guideItems = the spine hrefs
 * (relative to the OPF folder), spineItems = the spine idrefs, modifiedDate = the cover href,
 * metaProperties = spine id to media-overlay SMIL href plus "title" = dc:title,
 * renditionProperties = the rendition metas, page-progression-direction and pageDirection,
 * manifestItems = the labels of the nav document's page-list (the logical page list).
 */
public class BookLoader {

    /**
     * Path of the OPF file named by root/META-INF/container.xml, or null when there is none.
     */
    public static String getOpfPath(String root) {
        String base = root.endsWith("/") ? root : root + "/";
        Document doc = parse(new File(base + "META-INF/container.xml"));
        if (doc == null) return null;
        for (Element e : elements(doc.getDocumentElement(), "rootfile")) {
            String fullPath = e.getAttribute("full-path");
            if (fullPath.length() > 0) return base + fullPath;
        }
        return null;
    }

    public static OpfMetadata load(String root) {
        return loadOpf(root);
    }

    /**
     * Null when the container or the OPF cannot be read.
     */
    public static OpfMetadata loadOpf(String root) {
        String opfPath = getOpfPath(root);
        if (opfPath == null) return null;
        Document doc = parse(new File(opfPath));
        if (doc == null) return null;
        String opfDir = opfPath.substring(0, opfPath.lastIndexOf("/") + 1);
        Element pkg = doc.getDocumentElement();

        Map<String, String> hrefById = new HashMap<String, String>();
        Map<String, String> overlayById = new HashMap<String, String>();
        String navPath = null, ncxPath = null, coverHref = null, coverId = null;
        for (Element item : elements(pkg, "item")) {
            String id = item.getAttribute("id");
            String href = item.getAttribute("href");
            hrefById.put(id, href);
            if (item.getAttribute("media-overlay").length() > 0) overlayById.put(id, item.getAttribute("media-overlay"));
            String properties = " " + item.getAttribute("properties") + " ";
            if (properties.contains(" nav ")) navPath = href;
            if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) ncxPath = href;
            if (properties.contains(" cover-image ")) { coverHref = href; coverId = id; }
        }

        Map<String, String> meta = new HashMap<String, String>();
        Map<String, String> rendition = new HashMap<String, String>();
        String title = null, identifier = null;
        for (Element m : elements(pkg, "*")) {
            String name = localName(m);
            if ("title".equals(name) && title == null) title = m.getTextContent().trim();
            else if ("identifier".equals(name) && identifier == null) identifier = m.getTextContent().trim();
            else if ("meta".equals(name)) {
                if (m.getAttribute("property").length() > 0) rendition.put(m.getAttribute("property"), m.getTextContent().trim());
                if ("cover".equals(m.getAttribute("name")) && coverId == null) coverId = m.getAttribute("content");
            }
        }
        if (coverHref == null && coverId != null) coverHref = hrefById.get(coverId);

        List<String> spineIds = new ArrayList<String>();
        List<String> spineHrefs = new ArrayList<String>();
        for (Element spine : elements(pkg, "spine")) {
            String direction = spine.getAttribute("page-progression-direction");
            if (direction.length() > 0) rendition.put("page-progression-direction", direction);
            if (ncxPath == null && hrefById.get(spine.getAttribute("toc")) != null) ncxPath = hrefById.get(spine.getAttribute("toc"));
            for (Element ref : elements(spine, "itemref")) {
                String idref = ref.getAttribute("idref");
                spineIds.add(idref);
                spineHrefs.add(hrefById.get(idref));
                String smilId = overlayById.get(idref);
                if (smilId != null && hrefById.get(smilId) != null) meta.put(idref, hrefById.get(smilId));
            }
        }
        rendition.put("pageDirection", "rtl".equals(rendition.get("page-progression-direction")) ? "left" : "right");
        if (title != null) meta.put("title", title);

        OpfMetadata opf = new OpfMetadata();
        opf.setAuthor(opfPath);
        opf.setTitle(opfDir);
        opf.setIdentifier(identifier);
        opf.setModifiedDate(coverHref);
        opf.setCoverId(coverId);
        opf.setNavPath(navPath != null ? navPath : ncxPath);
        opf.setGuideItems(spineHrefs);
        opf.setSpineItems(spineIds);
        opf.setMetaProperties(meta);
        opf.setRenditionProperties(rendition);
        opf.setManifestItems(pageList(navPath == null ? null : new File(opfDir + navPath)));
        return opf;
    }

    /** Labels of the links in the nav document's page-list, in order; empty without one. */
    private static List<String> pageList(File nav) {
        List<String> labels = new ArrayList<String>();
        Document doc = nav == null ? null : parse(nav);
        if (doc == null) return labels;
        for (Element n : elements(doc.getDocumentElement(), "nav")) {
            if (!"page-list".equals(n.getAttribute("epub:type"))) continue;
            for (Element a : elements(n, "a")) labels.add(a.getTextContent().trim());
        }
        return labels;
    }

    private static Document parse(File file) {
        if (!file.exists()) return null;
        InputStream in = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ignored) {
                // 不支援時沿用預設
            }
            in = new FileInputStream(file);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
        }
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Descendant elements whose local name is name ("*" for all), in document order. */
    private static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if ("*".equals(name) || name.equals(localName(e))) list.add(e);
        }
        return list;
    }
}
