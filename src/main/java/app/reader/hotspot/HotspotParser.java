/*
 * Builds the hotspots for one page from an XML description read through the DRM helper. Each
 * area's item references are resolved against the manifest of a second XML document. parseHotspots
 * sets basePath, which findManifestItem prefixes to resolved hrefs, so it must run before any
 * direct call to findManifestItem or parseItemRefs. Areas with rect or icon shape become hotspots
 * with bounds and the page's reference size, and the first text element becomes a hotspot without
 * bounds.
 */
package app.reader.hotspot;

import app.pagecache.PageCache;
import com.ralrelix.domain.AbstractDRMHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads <base>/JALTETIX/<page>.info.xml through the DRM helper and turns its areas into Hotspots.
 * itemrefs are resolved against the manifest of the package document passed in.
 */
public class HotspotParser {
    public AbstractDRMHelper drmHelper;
    /**
     * Overwritten by each parseHotspots call and read by findManifestItem.
     */
    public String basePath;

    public HotspotParser(AbstractDRMHelper drmHelper) {
        this.drmHelper = drmHelper;
    }

    public List<Hotspot> parseHotspots(String profilePath, String textItemId, Document document) {
        basePath = profilePath + "/JALTETIX/";
        // Strips the last extension from the item id. For example, page001.xhtml gives page001 and
        // the file <profilePath>/JALTETIX/page001.info.xml.
        String fileName = textItemId.substring(0, textItemId.lastIndexOf("."));

        File hotspotFile = new File(basePath + fileName + ".info.xml");
        if (!hotspotFile.exists()) {
            // Returns null, not an empty list, when the page has no hotspot file; null also comes
            // back when decoding or parsing fails.
            return null;
        }

        List<Hotspot> hotspotList = new ArrayList<Hotspot>();
        // The file is read through the DRM helper with the page cache tag, and the returned bytes
        // are parsed from memory.
        byte[] _data = drmHelper.convertFile(PageCache.tag, hotspotFile.getAbsolutePath()).getData();
        if (_data == null) {
            return null;
        }

        Document dom = null;
        try {
            DocumentBuilderFactory dbFactory =
                    DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are turned off. setFeatureIfSupported
            // ignores features this parser does not know, so building still goes on.
            setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(dbFactory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(dbFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);

            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();

            dom = dBuilder.parse(new ByteArrayInputStream(_data));

            dom.getDocumentElement().normalize();
        } catch (Exception e) {
            e.toString();
        }

        if (dom == null) {
            return null;
        }

        // Reference page size comes from the first map element. A missing map, a missing attribute
        // or a non-numeric value is caught and leaves 0, which the layouts read as a request to
        // use the page size.
        int width = 0;
        int height = 0;
        try {
            NodeList nList = dom.getElementsByTagName("map");
            if (nList != null) {
                Element eElement = (Element) nList.item(0);
                try {
                    width = Integer.parseInt(eElement.getAttribute("refWidth"));
                    height = Integer.parseInt(eElement.getAttribute("refHeight"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            nList = dom.getElementsByTagName("area");
            if (nList != null) {
                for (int i = 0; i < nList.getLength(); i++) {
                    Element eElement = (Element) nList.item(i);
                    if (eElement == null) {
                        continue;
                    }
                    Hotspot hotspot = null;
                    if (eElement.getAttribute("shape").equals("rect") || eElement.getAttribute("shape").equals("icon")) {
                        String rect = eElement.getAttribute("coords");
                        // coords must be separated by a comma and a space. For example, 10, 20,
                        // 110, 60 gives left 10, top 20, right 110, bottom 60.
                        String[] rects = rect.split(", ");
                        List<ManifestItem> items = parseItemRefs(document, eElement.getChildNodes(), fileName);
                        hotspot = new Hotspot(items, Integer.parseInt(rects[0]), Integer.parseInt(rects[1]), Integer.parseInt(rects[2]), Integer.parseInt(rects[3]));
                        hotspot.setRefSize(width, height);
                        // The img path is relative to the JALTETIX folder.
                        if (eElement.getAttribute("img") != null && !eElement.getAttribute("img").equals("")) {
                            hotspot.setFilePath(basePath+eElement.getAttribute("img"));
                        }
                        hotspot.setShape(eElement.getAttribute("shape"));
                        // The area is dropped when none of its itemrefs resolved to a manifest
                        // entry.
                        if (hotspot.getItems() != null && hotspot.getItems().size() > 0)
                            hotspotList.add(hotspot);
                    }
                }
            }

            nList = dom.getElementsByTagName("text");
            // Only the first text element is used; its hotspot has no bounds and so no tap area.
            if (nList != null && nList.getLength() > 0) {
                Element eElement = (Element) nList.item(0);
                List<ManifestItem> items = parseItemRefs(document, eElement.getChildNodes(), fileName);
                Hotspot hotspot = new Hotspot(items);
                if (hotspot.getItems() != null && hotspot.getItems().size() > 0)
                    hotspotList.add(hotspot);
            }
        } catch (Exception e) {
            e.toString();
        }

        // May be empty when the file parsed but gave no usable areas. An exception in the block
        // above returns whatever was collected before it.
        return hotspotList;
        
    }

    /**
     * Lets a parser that rejects one feature name still be built with the remaining settings.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // feature not recognised by this parser implementation
        }
    }

    public final List<ManifestItem> parseItemRefs(Document document, NodeList nList, String title) {
        List<ManifestItem> items = new ArrayList<ManifestItem>();

        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            String tagName = node.getNodeName();
            // Skips whitespace text and nodes without attributes, such as comments.
            if (tagName.equals("#text") || node.getNodeName() == null || node.getAttributes() == null)
                continue;

            if (node.getNodeName().equals("itemref")) {
                // Each resolved item is a new object, so setting its name to the page name here
                // does not touch other hotspots' items.
                ManifestItem item = findManifestItem(document, node.getAttributes().getNamedItem("idref").getNodeValue());
                if (title != null && item != null)
                    item.setName(title);
                if (item != null) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    public ManifestItem findManifestItem(Document document, String itemId) {
        ManifestItem result = null;
        NodeList nl = null;
        if (document == null) {
            return null;
        }
        nl = document.getElementsByTagName("manifest");
        if (nl == null) {
            return null;
        }

        // Every manifest element is scanned, and a later one holding the id replaces an earlier
        // match. Within one manifest, children are read last to first, so the last duplicate id
        // wins.
        for (int i = 0; i < nl.getLength(); i++) {
            Element eElement = (Element) nl.item(i);
            if (eElement == null) {
                return null;
            }
            NodeList nList = eElement.getChildNodes();
            for (int j = nList.getLength() - 1; j >= 0; j--) {
                Node node = nList.item(j);
                String tagName = node.getNodeName();
                if (tagName.equals("#text") || node.getNodeName() == null || node.getAttributes() == null)
                    continue;

                String id = node.getAttributes().getNamedItem("id").getNodeValue();

                if (id.equals(itemId)) {
                    String itemText;
                    // Item text is the first child's value, or empty when the entry has no
                    // children.
                    if (node.getFirstChild() != null) {
                        itemText = node.getFirstChild().getNodeValue();
                    } else {
                        itemText = "";
                    }

                    String mediaType = node.getAttributes().getNamedItem("media-type").getNodeValue();
                    if (mediaType.indexOf("x-url") >= 0)
                        result = new ManifestItem(itemText, node.getAttributes().getNamedItem("href").getNodeValue(), mediaType);
                    else
                        result = new ManifestItem(itemText, basePath+node.getAttributes().getNamedItem("href").getNodeValue(), mediaType);
                    result.setItemId(itemId);
                    break;
                }
            }
        }
        // null when the document is null or the id is not in any manifest.
        return result;
    }
}
