/*
 * Loads the classification tree as XML and builds a list of Category objects, each possibly
 * holding child categories. load fetches the URL built by UrlBuilder, parses it into a DOM, and
 * reads each direct child of the root as one classification. The dialog opened in onPreExecute is
 * closed in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import app.download.Category;
import app.net.HttpClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClassificationListTask extends NetworkTask {
	public List<Category> classifications = new ArrayList<>();

	public ProgressDialog dialog;
	public ClassificationListTask(Context context) {
		super(context);
	}

	@Override
	public void load() throws Exception {
		String url = UrlBuilder.buildUrl(new StringBuilder(), "/API/ClassificationList.asp");
		HttpClient httpClient = new HttpClient();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not loaded
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		DocumentBuilder dBuilder = factory.newDocumentBuilder();
		InputStream inputStream = httpClient.httpGetForm(context, url);
		Document doc;
		try {
			InputSource inputSource = new InputSource(inputStream);
			doc = dBuilder.parse(inputSource);
		} finally {
			inputStream.close();
		}
		Element root = doc.getDocumentElement();
		// Normalizing merges adjacent text nodes. Every child of the root, and every child of a
		// classification with several children, is then cast to Element, so the response must
		// carry no text, such as whitespace, between those elements.
		root.normalize();
		NodeList categoryList = root.getChildNodes();
		for (int i = 0, len = categoryList.getLength(); i < len; i++) {
			Element classificationNode = (Element) categoryList.item(i);
			Category classification = new Category();
			classification.id = classificationNode.getAttribute("id");
			// The count attribute is stored in the code field, both here and for child categories.
			classification.code = classificationNode.getAttribute("count");
			NodeList names = classificationNode.getChildNodes();
			// With more than one child, a Name element supplies the name and every other element
			// becomes a child: <C id="1" count="5"><Name>A</Name><S id="2" count="3">B</S></C>
			// yields classification 1 named A with child 2 named B and code 3. A single child
			// means plain text, used whole as the name.
			if (names.getLength() > 1) {
				for (int j = 0, length = names.getLength(); j < length; j++) {
					Element typeNameNode = (Element) names.item(j);
					if ("Name".equals(typeNameNode.getTagName())) {
						classification.name = typeNameNode.getTextContent();
					} else {
						Category category = new Category();
						category.id = typeNameNode.getAttribute("id");
						category.code = typeNameNode.getAttribute("count");
						category.name = typeNameNode.getTextContent();
						classification.addChild(category);
					}
				}
			} else {
				classification.name = classificationNode.getTextContent();
			}
			classifications.add(classification);
		}
	}

	@Override
	public void onPostExecute(Void v) {
		super.onPostExecute(v);
		if (dialog.isShowing())
			dialog.dismiss();
	}

	public List<Category> getClassifications() {
		return classifications;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setTitle("資料載入中");
		dialog.setMessage("請稍候");
		dialog.show();
	}
}
