/*
 * Holds the settings for one library connection and makes its remote calls, each through a new
 * service from getService using the base URL. login, loginLocal and bindAccount set up the DRM
 * helper with an agent id made of the app key, a dash and the user. The lend, reserve, renew and
 * return calls build a JSON body and join it with '||' and the time in seconds. The DRM helper
 * digests that text, and the request sends the Base64 digest and the time with a public key loaded
 * from the classpath. These signed calls and fetchAssetsUsingList need user to be set first,
 * usually by bindAccount.
 */
package com.ralrelix.domain;

import com.google.gson.GsonBuilder;
import com.ralrelix.iservice.IService;
import com.ralrelix.service.RalrelixServiceImpl;
import com.ralrelix.vo.AssetMessageVO;
import com.ralrelix.vo.AssetVO;
import com.ralrelix.vo.LendRuleVO;

import java.security.PublicKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class LibrarySession {
	public boolean enabled; 
	public List<StringPair> formats;
	public String categoryId;
	public String userAgent;
	public String locale;
	public String region;
	public String clientId; 
	public String partnerId; 
	public String sessionId; 
	public String timeZone; 
	public String platform; 
	public String deviceId; 
	public String sourceCode; 
	public String coverUrl;
	public String title;
	public String loginPath;
	public String bookId;
	public String appKey;
	public String ralrelixType;
	public String serverHost;
	public String authToken;
	public String baseUrl;
	/**
	 * The numbers that joinPageNumbers flattens into categoryId as comma-separated text.
	 */
	public List<Integer> pageNumbers;
	public String callbackUrl;
	
	public UserAccount user;
	/**
	 * Each session owns its own helper from construction. The login methods and bindAccount
	 * initialise its agent, and the signed calls use it to compute digests.
	 */
	public AbstractDRMHelper drmHelper = new DRMHelper();
	
	
	/**
	 * @return the user
	 */
	public UserAccount getUser() {
		return user;
	}
	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}
	
	
	/**
	 * A new RalrelixServiceImpl is created on each call; no service instance is kept between
	 * requests.
	 */
	public final IService getService() {
        return new RalrelixServiceImpl();
}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * @return the bookId
	 */
	public String getBookId() {
		return bookId;
	}

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}
	
	public String getLoginPath() {
		return loginPath;
	}

	public String getAppKey() {
		return appKey;
	}
	/**
	 * True only when ralrelixType is exactly "3"; null or any other value gives false.
	 */
	public boolean isThirdPartyType() {
		if ("3".equals(ralrelixType)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}







	/**
	 * Sets up the DRM agent without contacting the server. It returns a LoginResult with code 200
	 * when the helper reports logged in afterwards, and null otherwise.
	 */
	public LoginResult loginLocal(String userName, String credential, String colibId) throws Exception {
		// A credential without ':' is trimmed, passed through CryptoUtils.encodeBytes and given a
		// trailing ':'. One that already contains ':' is used as is, so the conversion is never
		// applied twice. A null credential throws NullPointerException here.
		if (!credential.contains(":")) {
			credential = CryptoUtils.encodeBytes(
					credential.trim().getBytes())
					+ ":";
		}
		// The agent id is the app key, a dash and the user name; for example, app key K and user
		// alice give K-alice.
		this.drmHelper.initAgent(AppStorage.context, getAppKey()
				+ "-" + userName, "", credential, "123");
		// Marks the helper online before the logged-in check below.
		this.drmHelper.setOffline(false);
		if (!drmHelper.isLoggedIn()) {
			return null;
		} else {
			LoginResult r = new LoginResult();
			r.setResponseCode(200);
			return r;
		}
	}
	
	





	/**
	 * Authenticates with the server first and sets up the DRM agent only when the server answers
	 * 200. A non-200 result is returned unchanged without touching the helper. A 200 whose DRM
	 * setup does not log in gives null. Exceptions from the service or the helper reach the
	 * caller.
	 */
	public LoginResult login(String account, String credential, String colibId ) throws Exception {
		JSONObject params = new JSONObject();
		params.put("account", account);
		params.put("password", credential);
		// A missing colibId is sent as an empty string rather than left out.
		if (colibId == null) {
			colibId = "";
		}
		params.put("colibId", colibId);
		params.put("ralrelixType", this.ralrelixType);
		IService service = this.getService();

		
		// The request carries the raw credential; the encoded form is built afterwards and only
		// for the DRM agent.
		LoginResult loginResult = service.authenticate(this.getBaseUrl(), params.toString());
		if (loginResult.getResponseCode() == 200) {
			if (!credential.contains(":")) {
				credential = CryptoUtils.encodeBytes(
						credential.trim().getBytes())
						+ ":";
			}
			this.drmHelper.initAgent(AppStorage.context, getAppKey()
					+ "-" + account, "", credential, "123");
			this.drmHelper.setOffline(false);
			if (!drmHelper.isLoggedIn()) {
				return null;
			}
		}
		return loginResult;
	}
	public void setRalrelixType(String ralrelixType) {
		this.ralrelixType = ralrelixType;
	}
	/**
	 * Overwrites categoryId with the page numbers joined by commas; for example, [3, 7, 12] gives
	 * "3,7,12". A null or empty list leaves categoryId as an empty string.
	 */
	public void joinPageNumbers() {
		this.categoryId = "";
		if (this.pageNumbers != null) {
			if (this.pageNumbers.size() > 0) {
				for (int i = 0; i < this.pageNumbers.size(); i++) {
					this.categoryId += String.valueOf(this.pageNumbers.get(i)); 
					this.categoryId += ",";
				}
				// Drops the comma added after the last number. This line runs only when at least
				// one number was appended, so the string is never empty here.
				this.categoryId = this.categoryId.substring(0, this.categoryId.length() - 1);
			}
		} 
		
	}
	/**
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
		
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}
	/**
	 * @param partnerId the partnerId to set
	 */
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
	/**
	 * @return the pageNumbers
	 */
	public List<Integer> getPageNumbers() {
		return pageNumbers;
	}
	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
		
	}


	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @param categoryId the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	/**
	 * @param pageNumbers the pageNumbers to set
	 */
	public void setPageNumbers(List<Integer> pageNumbers) {
		this.pageNumbers = pageNumbers;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @param formats the formats to set
	 */
	public void setFormats(List<StringPair> formats) {
		this.formats = formats;
	}
	/**
	 * @param coverUrl the coverUrl to set
	 */
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	/**
	 * @param locale the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}
	/**
	 * @param region the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}
	/**
	 * @param serverHost the serverHost to set
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	/**
	 * @param platform the platform to set
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * @return the formats
	 */
	public List<StringPair> getFormats() {
		return formats;
	}
	/**
	 * @return the coverUrl
	 */
	public String getCoverUrl() {
		return coverUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		
	}
	/**
	 * @param user the user to set
	 */
	public void setUser(UserAccount user) {
		this.user = user;
	}
	/**
	 * @param userAgent the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	/**
	 * @param bookId the bookId to set
	 */
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}







	public String getLocale() {
		return locale;
	}
	public void setAuthToken(String token) {
		this.authToken = token;
		
	}
	public String getRegion() {
		return region;
	}
	public void setLoginPath(String loginPath) {
		this.loginPath = loginPath;
		
	}
	public AbstractDRMHelper getDrmHelper() {
		return this.drmHelper;
	}
	/**
	 * Attaches the user and sets up the DRM agent, using the display name as credential and the
	 * app key, '-' and user id as agent id. Unlike login, it neither calls setOffline nor checks
	 * isLoggedIn. A null displayName throws NullPointerException.
	 */
	public void bindAccount(UserAccount user2) {
		this.user = user2;
		String credential = user2.getDisplayName();	
		if (!credential.contains(":")) {
			credential = CryptoUtils.encodeBytes(
					credential.trim().getBytes())
					+ ":";
		}
		this.drmHelper.initAgent(AppStorage.context, getAppKey()
					+ "-" + user2.getUserId(), "", credential, "123");
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public AssetVO fetchAssets(String path) {
		IService service = this.getService();
		return service.getAssets(this.getBaseUrl(), path);
	}
	public AssetVO fetchSubCategoryAssets(String categoryId) {
		IService service = this.getService();
		return service.getSubCategoryAssets(this.getBaseUrl(), categoryId);
	}
	public AssetMeta fetchAssetMeta(String assetId, String type) {
		// Requests a fixed field list with cover size l; only the type changes between calls.
		String query = "fields=trial,title,author,publisher,publishDate,description,viewCount,likesCount,formats,copies,toc,relativeAssets&coverSize=l&type=" + type;
		IService service = this.getService();
		return service.getAssetMeta(this.getBaseUrl(), assetId, query);
	}
	/**
	 * Signs the request and fetches the assets the bound user is currently using. If user is null,
	 * getUserId throws NullPointerException.
	 */
	public AssetVO[] fetchAssetsUsingList() {
		// The signed text is this full URL. The query passed to the service below repeats its
		// query part, so the two must be changed together.
		String url = this.getBaseUrl() + "/assets-using-list?type=book,magazine,video&fields=title,renewDay,publishDate,publisher,formats,startDate,expireDate,author,coverUrl&coverSize=l";
		// The time is in seconds, and the same value is both signed and sent in HttpDigestParm.
		long time = System.currentTimeMillis()/1000;
		StringBuffer buffer = new StringBuffer(url);

		// the request is signed over the url and the timestamp in seconds
		buffer.append("||").append(time);
		
		byte [] digest = this.drmHelper.digest(DigestUtil.encode(buffer.toString()));		
		PublicKey key = null;
		// If loading the public key fails, the stack trace is printed and the request goes ahead
		// with a null key.
		try {
			key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/ralrelix_ri.der"));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// The digest bytes are Base64-encoded into text for the request.
		HttpDigestParm digestParm = new HttpDigestParm(key, time, new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest)));
		IService service = this.getService();

		return service.getAssetsUsingList(digestParm, this.getBaseUrl(), "type=book,magazine,video&fields=title,renewDay,publishDate,publisher,formats,startDate,expireDate,author,coverUrl&coverSize=l", this.user.getUserId());
	}
	
	/**
	 * Works like fetchAssetMeta but with a caller-chosen field list. For example, fields
	 * title,author and type book give fields=title,author&coverSize=l&type=book.
	 */
	public AssetMeta fetchAssetMetaWithFields(String assetId,  String type, String fields) {
		String query = "fields=" + fields + "&coverSize=l" ;
		query += "&type=" + type;
		IService service = this.getService();
		return service.getAssetMeta(this.getBaseUrl(), assetId, query);
	}
	/**
	 * Works without a bound user and then sends an empty user id.
	 */
	public LendRuleVO[] fetchEntranceLendRules() {
		IService service = this.getService();
		String userId = "";
		if (this.user != null) {
			userId = this.user.getUserId();
		}
		return service.getEntranceLendRules(this.getBaseUrl(), userId);
	}


	/**
	 * The serialized postData is both signed and posted, so the server receives exactly the text
	 * the digest covers. A null ralrelixType falls back to the session's own value.
	 */
	public AssetMessageVO lendBook(String assetId, String bookId, String colibId, String ownerCode, String ralrelixType) {
		long time = System.currentTimeMillis()/1000;
		
		// LinkedHashMap keeps insertion order, so the JSON keys, and therefore the signed text,
		// come out as userId, serialId, ralrelixType and then the optional pair.
		Map dataMap = new LinkedHashMap();
		dataMap.put("userId", this.user.getUserId());
		dataMap.put("serialId", assetId);
		if (ralrelixType == null) {
			ralrelixType = this.ralrelixType;
		}
		dataMap.put("ralrelixType", ralrelixType);
		// colibId and ownerCode are sent only together; if either is null, both are left out.
		if (colibId != null && ownerCode != null) {
			dataMap.put("colibId", colibId);
			dataMap.put("ownerCode", ownerCode);
		}
		
		// serializeNulls writes a null value, such as a null user id, as JSON null instead of
		// dropping the key. Pretty printing puts line breaks into the text that is both signed and
		// posted.
		String postData = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create().toJson(dataMap);

		
		StringBuffer buffer = new StringBuffer(postData);

		// the request is signed over the posted data and the timestamp in seconds
		buffer.append("||").append(time);
		
		byte [] digest = this.drmHelper.digest(DigestUtil.encode(buffer.toString()));		
		PublicKey key = null;
		try {
			key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/ralrelix_ri.der"));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		HttpDigestParm digestParm = new HttpDigestParm(key, time, new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest)));
		IService service = this.getService();
		// bookId selects the target on the service side, while assetId travels in the body as
		// serialId.
		AssetMessageVO result = service.lendAsset(digestParm, this.getBaseUrl(), bookId, this.user.getUserId(), postData);
		return result;
		
	}	
	/**
	 * Uses the same signed flow as lendBook and adds the user's email after ralrelixType. A null
	 * ralrelixType again falls back to the session's own value.
	 */
	public AssetMessageVO reserveBook(String assetId, String bookId, String colibId, String ownerCode, String ralrelixType) {

		
		long time = System.currentTimeMillis()/1000;
		 
		Map dataMap = new LinkedHashMap();
		dataMap.put("userId", this.user.getUserId());
		dataMap.put("serialId", assetId);
		if (ralrelixType == null) {
			ralrelixType = this.ralrelixType;
		}
		dataMap.put("ralrelixType", ralrelixType);
		// Because of serializeNulls, a user without an email still sends the email key with a null
		// value.
		dataMap.put("email", this.user.getEmail());
		if (colibId != null && ownerCode != null) {
			dataMap.put("colibId", colibId);
			dataMap.put("ownerCode", ownerCode);
		}
		
		String postData = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create().toJson(dataMap);
		
		StringBuffer buffer = new StringBuffer(postData);

		buffer.append("||").append(time);
		
		byte [] digest = this.drmHelper.digest(DigestUtil.encode(buffer.toString()));		
		PublicKey key = null;
		try {
			key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/ralrelix_ri.der"));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		HttpDigestParm digestParm = new HttpDigestParm(key, time, new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest)));
		IService service = this.getService();
		AssetMessageVO result = service.reserveAsset(digestParm, this.getBaseUrl(), bookId, this.user.getUserId(), postData);
		return result;
		
	}
	/**
	 * Signed like lendBook, but the body carries only userId and lendId, with assetId sent as
	 * lendId. No ralrelixType, colibId or ownerCode is included.
	 */
	public AssetMessageVO renewBook(String assetId, String bookId) {
		long time = System.currentTimeMillis()/1000;
		
		Map dataMap = new LinkedHashMap();
		dataMap.put("userId", this.user.getUserId());
		dataMap.put("lendId", assetId);
		
		String postData = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create().toJson(dataMap);
		
		
		StringBuffer buffer = new StringBuffer(postData);

		buffer.append("||").append(time);
		
		byte [] digest = this.drmHelper.digest(DigestUtil.encode(buffer.toString()));		
		PublicKey key = null;
		try {
			key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/ralrelix_ri.der"));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		HttpDigestParm digestParm = new HttpDigestParm(key, time, new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest)));
		IService service = this.getService();
		AssetMessageVO result = service.renewAsset(digestParm, this.getBaseUrl(), bookId, this.user.getUserId(), postData);
		return result;
		
	}
	
	/**
	 * Builds the same body and signature as renewBook but posts through returnAsset.
	 */
	public AssetMessageVO returnBook(String assetId, String bookId) {
		long time = System.currentTimeMillis()/1000;
		
		Map dataMap = new LinkedHashMap();
		dataMap.put("userId", this.user.getUserId());
		dataMap.put("lendId", assetId);
		
		String postData = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create().toJson(dataMap);
		
		
		StringBuffer buffer = new StringBuffer(postData);

		buffer.append("||").append(time);
		
		byte [] digest = this.drmHelper.digest(DigestUtil.encode(buffer.toString()));		
		PublicKey key = null;
		try {
			key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/ralrelix_ri.der"));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		HttpDigestParm digestParm = new HttpDigestParm(key, time, new String(org.apache.commons.codec.binary.Base64.encodeBase64(digest)));
		IService service = this.getService();
		AssetMessageVO result = service.returnAsset(digestParm, this.getBaseUrl(), bookId, this.user.getUserId(), postData);
		return result;
	}
	public String getServerHost() {
		return serverHost;
	}
	public String getPlatform() {
		return this.platform;
	}
	public String getDeviceId() {
		return this.deviceId;
	}
	public String getRalrelixType() {
		return ralrelixType;
	}
	public String getClientId() {
		return clientId;
	}
	public String getPartnerId() {
		return partnerId;
	}
	public String getSourceCode() {
		return sourceCode;
	}
	public String getSessionId() {
		return sessionId;
	}
	public String getTimeZone() {
		return timeZone;
	}


	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}	



}
