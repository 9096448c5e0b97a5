/*
 * Fetches the user's mail status records as XML and sorts them by type into sent, processing and
 * other lists. The URL, with the user id and the session region as token, is fixed in the
 * constructor, so it reflects the session at that moment. load parses with MailStatusHandler and
 * replaces mails with the handler's records before sorting; no progress dialog is involved.
 */
package app.task;

import android.content.Context;

import app.download.Session;
import app.library.xml.MailStatusHandler;
import app.net.HttpClient;
import tw.edu.galverex.viis.ntl_vilib.LibraryNavigator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MailStatusTask extends NetworkTask {
	public List<Map<String, Object>> mails = new ArrayList<>();
	public List<Map<String, Object>> sentMails = new ArrayList<>();
	public List<Map<String, Object>> processingMails = new ArrayList<>();
	public List<Map<String, Object>> otherMails = new ArrayList<>();
	public String url;
	public MailStatusTask(Context context) {
		super(context);
		Session session = Session.getInstance();
		url = LibraryNavigator.getBaseUrl() + "/api/MailStatus.asp?id="
				+ session.getUserId() + "&token="
				+ session.getRegion();
	}

	@Override
	public void load() throws Exception {
		HttpClient httpClient = new HttpClient();
		MailStatusHandler mailStatusHandler = new MailStatusHandler();
		// The try-with-resources closes the stream even when parsing fails.
		try (InputStream inputStream = httpClient.httpGetForm(context, url)) {
			InputSource inputSource = new InputSource(inputStream);
			XMLReader xmlReader = XmlReaderFactory.createXmlReader();
			xmlReader.setContentHandler(mailStatusHandler);
			xmlReader.parse(inputSource);
		}
		mails = mailStatusHandler.records;
		for(int i=0,len=mails.size();i<len;i++){
			Map<String,Object> mail = mails.get(i);
			// Records missing type or Title stay in mails but join no bucket. Matching is
			// case-sensitive, so a type of Sent lands in otherMails.
			if(!mail.containsKey("type") || !mail.containsKey("Title"))continue;
			if(mail.get("type").toString().equals("sent")){
				sentMails.add(mail);
			}else if(mail.get("type").toString().equals("processing")){
				processingMails.add(mail);
			}else{
				otherMails.add(mail);
			}
		}
	}

	public List<Map<String, Object>> getOtherMails() {
		return otherMails;
	}

	public List<Map<String, Object>> getProcessingMails() {
		return processingMails;
	}

	public List<Map<String, Object>> getSentMails() {
		return sentMails;
	}

}
