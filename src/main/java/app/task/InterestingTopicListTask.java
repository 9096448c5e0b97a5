/*
 * Makes two requests in turn: first the classification list, parsed with DOM into classNames, a
 * map from class id to display name; then the signed-in reader's interests, each turned into a
 * ContentIndex in interests. Both fill inside load on the background thread, and callers read them
 * through the getters once the listeners fire. A progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.download.ContentIndex;
import app.net.HttpClient;
import app.download.Session;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

public class InterestingTopicListTask extends NetworkTask {
    public HashMap<String, String> classNames = new HashMap<>();
    public List<ContentIndex> interests = new ArrayList();
    public ProgressDialog progressDialog;

    public InterestingTopicListTask(Context context) {
        super(context);
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        String url = UrlBuilder.buildUrl(new StringBuilder(), "/API/ClassificationList.asp");
        InputStream in = new HttpClient().httpGetForm(this.context, url);
        InputSource source = new InputSource(in);
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Element element;
        try {
            element = builder.parse(source).getDocumentElement();
        } finally {
            in.close();
        }
        // normalize merges adjacent text nodes, so getTextContent below returns each name as one
        // string.
        element.normalize();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Each child of the root is cast to Element. A subject with more than one child is a
            // group whose Name child names the subject itself and whose other children are classes
            // keyed by their own id; a subject with at most one child maps its id to its whole
            // text.
            Element subject = (Element) nodes.item(i);
            NodeList facets = subject.getChildNodes();
            if (facets.getLength() > 1) {
                for (int j = 0; j < facets.getLength(); j++) {
                    Element facet = (Element) facets.item(j);
                    if ("Name".equals(facet.getTagName())) {
                        this.classNames.put(subject.getAttribute("id"), facet.getTextContent());
                    } else {
                        this.classNames.put(facet.getAttribute("id"), facet.getTextContent());
                    }
                }
            } else {
                this.classNames.put(subject.getAttribute("id"), subject.getTextContent());
            }
        }
        Session userBean = Session.getInstance();
        // The second request opens the URL directly instead of going through HttpClient, and sends
        // the region as the token.
        String url2 = LibraryNavigator.getBaseUrl() + "/API/MyInterests.asp?token=" + userBean.getRegion();
        InputStream in2 = new URL(url2).openStream();
        InputSource source2 = new InputSource(in2);
        DocumentBuilder builder2 = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Element documentElement;
        try {
            documentElement = builder2.parse(source2).getDocumentElement();
        } finally {
            in2.close();
        }
        NodeList element1 = documentElement.getElementsByTagName("Interest");
        int size = element1.getLength();
        for (int i2 = 0; i2 < size; i2++) {
            ContentIndex index = new ContentIndex();
            Element item = (Element) element1.item(i2);
            // The interest's id attribute goes into title, the CDATA of Keyword,
            // AlertIntervalInDay and AvailableDuration into author, sourceName and sourceId, and
            // the text of each Class element is added as an entry.
            index.title = item.getAttribute("id");
            index.author = getChildText("Keyword", item);
            index.sourceName = getChildText("AlertIntervalInDay", item);
            index.sourceId = getChildText("AvailableDuration", item);
            NodeList nodes1 = item.getElementsByTagName("Class");
            int length = nodes1.getLength();
            for (int i3 = 0; i3 < length; i3++) {
                index.addEntry(nodes1.item(i3).getTextContent());
            }
            this.interests.add(index);
        }
    }

    @Override // app.task.NetworkTask
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public List<ContentIndex> getInterests() {
        return this.interests;
    }

    public HashMap<String, String> getClassNames() {
        return this.classNames;
    }

    public final String getChildText(String tag, Element parentElement) {
        // Looks only at the first element with the tag. The loop stops on the first CDATA child;
        // if there is none, child is left at the last child, so that node's value is returned, and
        // an empty string only when the element has no children.
        NodeList cdataList = parentElement.getElementsByTagName(tag).item(0).getChildNodes();
        Node child = null;
        int i = 0;
        while (true) {
            if (i >= cdataList.getLength()) {
                break;
            }
            child = cdataList.item(i);
            if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                break;
            }
            i++;
        }
        if (child == null) {
            return "";
        }
        return child.getNodeValue();
    }

    @Override // app.task.NetworkTask
    public void onPreExecute() {
        super.onPreExecute();
        // setCancelable is not called, so the dialog keeps the Dialog default; onPostExecute
        // relies on this dialog having been created here.
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle("資料載入中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
