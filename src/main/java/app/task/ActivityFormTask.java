/*
 * Downloads an activity's registration form as XML and turns each Field element into a CatalogData
 * entry in fields. onPreExecute creates and shows the progress dialog that onPostExecute later
 * dismisses, so the two must run in that order. load builds the URL from the activity and topic
 * ids, parses the whole response into a DOM tree, then walks every Field element at any depth.
 * Selection fields take their title from a Name child through getFieldText and their choices from
 * option children, while other fields use their full text.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;

import app.download.CatalogData;
import app.download.FieldOption;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.net.HttpClient;

public class ActivityFormTask extends NetworkTask {
	public List<CatalogData> fields = new ArrayList<>();
	public ProgressDialog dialog;
	public String topicId;
	public String activityId;
	public ActivityFormTask(Context context, String activityId, String topicId) {
		super(context);
		this.activityId = activityId;
		this.topicId = topicId;
	}

	@Override
	public void load() throws Exception {
		String url = LibraryNavigator.getBaseUrl() + "/api/ActivityRegistrationForm.asp?activityId="+activityId+"&topicId="+topicId;
		HttpClient httpClient = new HttpClient();
		InputStream inputStream = httpClient.httpGetForm(context, url);
		Document doc;
		try {
			InputSource inputSource = new InputSource(inputStream);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not loaded
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder dBuilder = factory.newDocumentBuilder();
			doc = dBuilder.parse(inputSource);
		} finally {
			// The stream is closed whether or not parsing succeeds; a parse error leaves doc unset
			// and propagates out of load.
			if (inputStream != null) inputStream.close();
		}
		Element root = doc.getDocumentElement();
		NodeList fieldList = root.getElementsByTagName("Field");
		for (int i = 0, len = fieldList.getLength(); i < len; i++) {
			Element fieldNode = (Element) fieldList.item(i);
			CatalogData catalog = new CatalogData();
			String fieldKey = fieldNode.getAttribute("key");
			String fieldType = fieldNode.getAttribute("type");
			String fieldRequired = fieldNode.getAttribute("required");
			String fieldMask = fieldNode.getAttribute("mask");
			String fieldReadonly = fieldNode.getAttribute("readonly");
			String fieldName = "";
			ArrayList<FieldOption> fieldOptions = null;
			if ("selection".equals(fieldType)) {
				fieldName = getFieldText("Name", fieldNode);
				NodeList options = fieldNode.getElementsByTagName("option");
				fieldOptions = new ArrayList<>();
				for(int j=0;j<options.getLength();j++){
					Element option = (Element) options.item(j);
					// Each option passes its text as the first constructor argument and its value
					// attribute as the second: <option value="1">Yes</option> yields Yes and 1.
					FieldOption fieldOption = new FieldOption(option.getTextContent(),option.getAttribute("value"));
					fieldOptions.add(fieldOption);
				}
			} else {
				fieldName = fieldNode.getTextContent();
			}
			catalog.name = fieldKey;
			// Attributes are matched against the exact string true, and getAttribute returns an
			// empty string for an absent attribute, so required, mask and readonly each default to
			// false. They land in enabled, expanded and selected respectively.
			catalog.enabled = "true".equals(fieldRequired);
			catalog.expanded = (fieldMask != null ? "true".equals(fieldMask) : false);
			catalog.selected = (fieldReadonly != null ? "true".equals(fieldReadonly) : false);
			catalog.directory = fieldType;
			catalog.title = fieldName;
			catalog.items = fieldOptions;
			fields.add(catalog);
		}
	}

	@Override
	public void onPostExecute(Void v){
		super.onPostExecute(v);
		if(dialog.isShowing()) dialog.dismiss();
	}
	
	public List<CatalogData> getFields() {
		return fields;
	}

	// value of the first CDATA child of the first matching tag, else of its last child
	public final String getFieldText(String tagString, Element field) {
		NodeList fNmElmntLst = field.getElementsByTagName(tagString);

		// The tag must exist under the field, since item(0) of an empty list is null.
		NodeList fNmNm = fNmElmntLst.item(0).getChildNodes();
		Node fNm = null;
		for (int i = 0; i < fNmNm.getLength(); i++) {
			fNm = (Node) fNmNm.item(i);
			if (fNm.getNodeType() == Node.CDATA_SECTION_NODE) {
				break;
			}
		}
		if (fNm == null)
			return "";
		return (fNm.getNodeValue());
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
