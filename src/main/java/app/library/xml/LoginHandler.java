/*
 * Reads a login response through SAX and writes what it finds both into the Session instance and
 * into a login map, which is added to the logins list when Login closes. startElement resets the
 * text buffer and copies the Login attributes. Inside PersonalData, it turns each Attribute
 * element's first attribute value into a one-shot flag. endElement stores the trimmed text under
 * the flagged personalData key and clears that flag, and the finished personalData map goes to the
 * session when PersonalData closes.
 */
package app.library.xml;

import app.download.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginHandler extends DefaultHandler {
	
	public Session session;
	public List<Map<String, Object>> logins;
	public Map<String, Object> login;
	public Map<String, Object> personalData;
	public String currentElement;
	public StringBuilder text;
	public String currentValue;
	public String message;
	public final String resultTag = "result";
	public final String tokenAttr = "token";
	public final String loginTag = "Login";
	public final String nameTag = "Name";
	public final String sentCountTag = "SentCount";
	public final String processingCountTag = "ProcessingCount";
	public final String failedCountTag = "FailedCount";
	public final String interestCountTag = "InterestCount";
	public final String personalDataTag = "PersonalData";
	public final String attributeTag = "Attribute";
	public final String realnameKey = "realname";
	public final String birthdateKey = "birthdate";
	public final String emailKey = "email";
	public final String mailaddrKey = "mailaddr";
	public final String genderKey = "gender";
	public final String phoneKey = "phone";
	public final String personalIdKey = "personalid";
	public final String fromlibTag = "Fromlib";
	public final String agreementTag = "Agreement";
	public final String messageTag = "Message";
	public final String readerTypeTag = "ReaderType";
	/**
	 * Set at the PersonalData start tag and cleared at its end; Attribute elements raise flags
	 * only while this is true.
	 */
	public boolean inPersonalData = false;
	/**
	 * Each flag below is set by an Attribute start whose first attribute value names that key, and
	 * cleared when the next end tag not matched by a named-tag branch reaches it.
	 */
	public boolean inRealname = false;
	public boolean inBirthdate = false;
	public boolean inEmail = false;
	public boolean inMailaddr = false;
	public boolean inGender = false;
	public boolean inPhone = false;
	public boolean inPersonalId = false;
	public boolean inId = false;

	public LoginHandler() {
		// The handler keeps the instance returned here and writes session fields into it as
		// elements close.
		session = Session.getInstance();
	}

	public String getMessage() {
		return message;
	}

	public List<Map<String, Object>> getLogins() {
		return logins;
	}

	public void setMessage(String s) {
		message = s;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = text.toString().trim();
		currentElement = null;
		if (nameTag.equals(localName)) {
			session.setSessionId(value);
			// Along with the session id, each closing Name tag stores a fixed display string
			// through setAvatarUrl.
			session.setAvatarUrl("歡迎登入");
			login.put(nameTag, value);
		} else if (fromlibTag.equals(localName)) {
			session.setMobile(value);
		} else if (agreementTag.equals(localName)) {
			session.setCity(value);
		} else if (readerTypeTag.equals(localName)) {
			session.setCountry(value);
		} else if ("PinCode".equals(localName)) {
			login.put("PinCode", value);
		} else if (sentCountTag.equals(localName)) {
			// An empty count becomes "0" so that parseInt succeeds; other non-numeric text makes
			// parseInt throw NumberFormatException out of endElement. SentCount, ProcessingCount,
			// FailedCount and InterestCount feed setTotal, setOffset, setPageCount and setPageSize
			// respectively.
			if (value.length() == 0)
				value = "0";
			session.getPatronRecord().setTotal(Integer.parseInt(value));
			login.put(sentCountTag, value);
		} else if (processingCountTag.equals(localName)) {
			if (value.length() == 0)
				value = "0";
			session.getPatronRecord().setOffset(Integer.parseInt(value));
			login.put(processingCountTag, value);
		} else if (failedCountTag.equals(localName)) {
			if (value.length() == 0)
				value = "0";
			session.getPatronRecord().setPageCount(Integer.parseInt(value));
			login.put(failedCountTag, value);
		} else if (interestCountTag.equals(localName)) {
			if (value.length() == 0)
				value = "0";
			session.getPatronRecord().setPageSize(Integer.parseInt(value));
			login.put(interestCountTag, value);
		} else if (loginTag.equals(localName)) {
			// login is not replaced after it is added, so a second Login element would write into
			// the map already held in the list.
			logins.add(login);
		} else if (inRealname) {
			personalData.put(realnameKey, value);
			inRealname = false;
		} else if (inBirthdate) {
			personalData.put(birthdateKey, value);
			inBirthdate = false;
		} else if (inEmail) {
			personalData.put(emailKey, value);
			inEmail = false;
		} else if (inMailaddr) {
			personalData.put(mailaddrKey, value);
			inMailaddr = false;
		} else if (inGender) {
			personalData.put(genderKey, value);
			inGender = false;
		} else if (inPhone) {
			personalData.put(phoneKey, value);
			inPhone = false;
		} else if (inPersonalId) {
			personalData.put(personalIdKey, value);
			inPersonalId = false;
		} else if (personalDataTag.equals(localName)) {
			session.setExtras(personalData);
			inPersonalData = false;
		} else if (inId) {
			login.put("id", value);
			inId = false;
		} else if (messageTag.equals(localName)) {
			setMessage(value);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		logins = new ArrayList<Map<String, Object>>();
		login = new HashMap<String, Object>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		text = new StringBuilder();
		if (loginTag.equals(localName)) {
			// The token attribute is stored both as the session's device id and under "token" in
			// the login map.
			session.setDeviceId(attributes.getValue(tokenAttr));
			login.put(resultTag, attributes.getValue(resultTag));
			login.put(tokenAttr, attributes.getValue(tokenAttr));
		} else if (personalDataTag.equals(localName)) {
			inPersonalData = true;
			personalData = new HashMap<String, Object>();
		} else if (inPersonalData && attributeTag.equals(localName)) {
			// getValue(0) reads the first attribute in document order, whatever its name; with no
			// attributes it returns null, which matches no key, so no flag is set.
			String value = attributes.getValue(0);
			if (realnameKey.equals(value))
				inRealname = true;
			else if (birthdateKey.equals(value))
				inBirthdate = true;
			else if (emailKey.equals(value))
				inEmail = true;
			else if (mailaddrKey.equals(value))
				inMailaddr = true;
			else if (genderKey.equals(value))
				inGender = true;
			else if (phoneKey.equals(value))
				inPhone = true;
			else if (personalIdKey.equals(value))
				inPersonalId = true;
			else if ("id".equals(value))
				inId = true;
		}
		currentElement = localName;
	}

}
