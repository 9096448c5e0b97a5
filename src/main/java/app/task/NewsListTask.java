/*
 * Fetches the news feed as XML, flattens it into a list of category maps and a list of per-article
 * maps, and, for an unfiltered fetch, stores both in NewsStore for offline use. The caller may add
 * a ContentId or Keyword filter to the URL before running; load() parses with DOM off the UI
 * thread, and the progress dialog from onPreExecute is dismissed in onPostExecute. getChildText
 * reads each text value, returning "" for a missing tag. Map keys are plain strings that the
 * getters and the store pass on unchanged.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.library.NewsStore;
import app.net.HttpClient;

public class NewsListTask extends NetworkTask {
    public List<Map<String, Object>> categories = new ArrayList();
    public List<Map<String, Object>> newsItems = new ArrayList();
    public ProgressDialog progressDialog;
    public NewsStore storage;
    public String url;

    public NewsListTask(Context context) {
        super(context);
        this.storage = new NewsStore(context);
        this.url = UrlBuilder.buildUrl(new StringBuilder(), "/API/News.asp");
    }

    @Override // app.task.NetworkTask
    public void load() throws Exception {
        // The InputSource wraps the HTTP stream; the finally block closes whichever stream it
        // holds once parsing finishes or fails.
        InputSource source = new InputSource(new HttpClient().httpGetForm(this.context, this.url));
        Element element;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            element = builder.parse(source).getDocumentElement();
        } finally {
            if (source.getByteStream() != null) {
                source.getByteStream().close();
            }
            if (source.getCharacterStream() != null) {
                source.getCharacterStream().close();
            }
        }
        NodeList nodes = element.getElementsByTagName("Category");
        for (int i = 0; i < nodes.getLength(); i++) {
            Map<String, Object> category = new HashMap<>();
            Element categoryElement = (Element) nodes.item(i);
            String categoryName = getChildText("CategoryName", categoryElement);
            category.put("CategoryName", categoryName);
            NodeList newsLists = categoryElement.getElementsByTagName("NewsList");
            // A Category without a NewsList element is skipped and never added to categories.
            if (newsLists.getLength() > 0) {
                NodeList newsNodes = ((Element) newsLists.item(0)).getElementsByTagName("News");
                // NewsCount is stored as a String in the category map but as an Integer in each
                // article map.
                String newsCount = Integer.toString(newsNodes.getLength());
                category.put("NewsCount", newsCount);
                this.categories.add(category);
                int count = newsNodes.getLength();
                int j = 0;
                while (j < count) {
                    Element item = (Element) newsNodes.item(j);
                    Map<String, Object> map = new HashMap<>();
                    map.put("ContentId", item.getAttribute("ContentId"));
                    map.put("activityId", item.getAttribute("activityId"));
                    map.put("topicId", item.getAttribute("topicId"));
                    map.put("needsLogIn", item.getAttribute("needsLogIn"));
                    String title = getChildText("Title", item);
                    String dateText = getChildText("Date", item);
                    String content = getChildText("Content", item);
                    // getElementsByTagName searches all descendants, so this is the first URL
                    // element anywhere beneath the News element in document order; a File's URL
                    // inside a Source counts too.
                    String shareUrl = getChildText("URL", item);
                    map.put("CategoryName", categoryName);
                    map.put("NewsCount", newsNodes.getLength());
                    map.put("Title", title);
                    long timestampSec = 0;
                    try {
                        // The yyyy/MM/dd text is read in the device's default time zone and
                        // getTime() yields epoch milliseconds; empty or differently formatted text
                        // throws ParseException and the value stays 0.
                        timestampSec = new SimpleDateFormat("yyyy/MM/dd").parse(dateText).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("Date", timestampSec);
                    map.put("Content", content);
                    map.put("ShareUrl", shareUrl);
                    if (item.getElementsByTagName("Source") != null) {
                        NodeList sources = item.getElementsByTagName("Source");
                        for (int sourceIndex = 0; sourceIndex < sources.getLength(); sourceIndex++) {
                            Element sourceElement = (Element) sources.item(sourceIndex);
                            // Source keys are numbered from 1, e.g. the second Source's type goes
                            // under sourceType2.
                            map.put("sourceType" + Integer.toString(sourceIndex + 1), sourceElement.getAttribute("type"));
                            NodeList files = sourceElement.getElementsByTagName("File");
                            // totalFileCount and the Filename/URL keys are rewritten for each
                            // Source, with file numbering restarting at 1, so after the loop they
                            // describe the last Source, apart from higher-numbered keys left by an
                            // earlier Source with more files.
                            map.put("totalFileCount", files.getLength());
                            for (int fileIndex = 0; fileIndex < files.getLength(); fileIndex++) {
                                Element fileElement = (Element) files.item(fileIndex);
                                String fileName = getChildText("Filename", fileElement);
                                String fileUrl = getChildText("URL", fileElement);
                                map.put("Filename" + Integer.toString(fileIndex + 1), fileName);
                                map.put("URL" + Integer.toString(fileIndex + 1), fileUrl);
                            }
                        }
                    }
                    this.newsItems.add(map);
                    j++;
                }
            }
        }
        // only the whole list replaces the offline cache; a ContentId or Keyword fetch is a part of it
        if (!this.url.contains("?")) {
            this.storage.saveCategories(this.categories);
            this.storage.clearNews();
            this.storage.saveNews(this.newsItems);
        }
    }

    @Override // app.task.NetworkTask
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public List<Map<String, Object>> getCategories() {
        return this.categories;
    }

    public List<Map<String, Object>> getNewsItems() {
        return this.newsItems;
    }

    /**
     * Same lookup as a CDATA reader: the first matching descendant's first CDATA child, else its
     * last child node's value; a null parent or a missing tag gives "" instead of failing.
     */
    public final String getChildText(String tag, Element parentElement) {
        if (parentElement == null || parentElement.getElementsByTagName(tag) == null || parentElement.getElementsByTagName(tag).item(0) == null) {
            return "";
        }
        NodeList cdataList = parentElement.getElementsByTagName(tag).item(0).getChildNodes();
        Node child = null;
        int i = 0;
        while (i < cdataList.getLength()) {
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

    public void addContentIdFilter(String contentId) {
        // Adding either filter puts '?' in the URL, which makes load() skip the offline-cache
        // update.
        this.url += "?ContentId=" + contentId;
    }

    public void addKeywordFilter(String keyword) {
        this.url += "?Keyword=" + Uri.encode(keyword);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(this.context);
        // Not cancelable, so the user cannot dismiss the dialog while the feed loads.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setTitle("資料載入中");
        this.progressDialog.setMessage("請稍候");
        this.progressDialog.show();
    }
}
