/*
 * Downloads the collection list as XML, parses it with DOM, and turns each Collection element into
 * an Account object for the caller to read after the task ends. onPreExecute shows a loading
 * dialog, load() fetches and parses off the UI thread, and onPostExecute dismisses that dialog, so
 * the dialog field is set only once onPreExecute has run. getChildText pulls the text of one child
 * tag.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.download.Account;
import app.net.HttpClient;

public class CollectionListTask extends NetworkTask {
    public ProgressDialog progressDialog;
    public List<Account> collections = new ArrayList();

    public CollectionListTask(Context context) {
        super(context);
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        String url = UrlBuilder.buildUrl(new StringBuilder(), "/api/CollectionsList.asp");
        InputStream in = new HttpClient().httpGetForm(this.context, url);
        Element documentElement;
        try {
            InputSource source = new InputSource(in);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            documentElement = builder.parse(source).getDocumentElement();
        } finally {
            // The stream is closed as soon as the tree is built; the Collection elements are then
            // read from the in-memory document.
            in.close();
        }
        NodeList element = documentElement.getElementsByTagName("Collection");
        int size = element.getLength();
        for (int i = 0; i < size; i++) {
            Account account = new Account();
            Element item = (Element) element.item(i);
            // Account serves as a plain holder: token carries the id attribute, name the Title
            // text and email the ContentText text.
            account.token = item.getAttribute("id");
            account.name = getChildText("Title", item);
            account.email = getChildText("ContentText", item);
            this.collections.add(account);
        }
    }

    @Override // app.task.NetworkTask
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public List<Account> getCollections() {
        return this.collections;
    }

    /**
     * Returns the first CDATA child of the first matching descendant; if no child is CDATA, the
     * loop ends on the last child and that node's value is returned, e.g. <Title>abc</Title> gives
     * "abc" from its text node, while an element with no children gives "".
     */
    public final String getChildText(String tag, Element parentElement) {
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
        this.progressDialog = new ProgressDialog(this.context);
        this.progressDialog.setTitle("資料載入中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
