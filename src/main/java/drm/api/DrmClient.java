/*
 * Client-side calls to a DRM server, each built the same way: the URL comes from the shared base
 * address in DrmConstants.drmServerUrl, and every call sends DRM-* headers carrying a fresh
 * message id, a timestamp and a digest. Older endpoints use the local HttpRequest, and most of
 * them check the reply before returning it: the reply timestamp must be recent (C001), the echoed
 * message id must match (C002), and the RSA-decrypted reply digest must equal a digest recomputed
 * over the body (C003). Newer endpoints use app.net2 requests and only check the status code.
 * Failures are thrown as plain Exceptions whose message is a short code, such as "S404" for an
 * HTTP status.
 */
package drm.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import app.model2.Catalog;
import app.model2.Chapter;
import app.model2.Credentials;
import app.model2.ReadingProgress;

import app.net2.DefaultHttpRequestFactory;
import app.net2.RequestType;
import app.net2.SignatureInfo;

import crypto.DrmConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class DrmClient {
    public static final Gson gsonWithNulls;
    public static final Gson gson;

    static {
        // Both instances share the same date pattern, and only gsonWithNulls serializes nulls. Replies are
        // re-serialized with gsonWithNulls before hashing, so changing its settings changes the
        // hashed text and makes valid replies fail with C003.
        GsonBuilder withNullsBuilder = new GsonBuilder();
        withNullsBuilder.serializeNulls();
        withNullsBuilder.serializeSpecialFloatingPointValues();
        withNullsBuilder.disableHtmlEscaping();
        withNullsBuilder.setDateFormat("yyyy/MM/dd HH:mm:ss");
        withNullsBuilder.setPrettyPrinting();
        gsonWithNulls = withNullsBuilder.create();
        GsonBuilder builder = new GsonBuilder();
        builder.serializeSpecialFloatingPointValues();
        builder.disableHtmlEscaping();
        builder.setDateFormat("yyyy/MM/dd HH:mm:ss");
        builder.setPrettyPrinting();
        gson = builder.create();
    }

    /**
     * Every method reads DrmConstants.drmServerUrl when it builds its URL, so the new base applies
     * only to requests started after this call.
     */
    public static void setBaseUrl(final String url)
    {
        DrmConstants.drmServerUrl = url;
    }

    /**
     * The caller supplies the request timestamp and digest, and jsonArray is posted unchanged as
     * the body. The reply body is returned only after all three reply checks pass.
     */
    public static String createSubDomain (String domain, PublicKey domainPublicKey, Long timestamp, String digest, String jsonArray) throws Exception
    {
    	HttpRequest  request = new HttpRequest("POST");

		// Only the URL path uses CryptoUtils.encodeForUrl; the DRM-Domain-Id header below carries
		// the raw domain.
		String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/sub_domains").toString();
		request.setHeader("Content-type","application/json;charset=utf-8");
		// This random id must come back in DRM-Origin-Message-Id, which ties the reply to this
		// request (checked as C002).
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
        request.setHeader("DRM-Message-Id", messageId);
        request.setHeader("DRM-Message-Timestamp",timestamp.toString());
        request.setHeader("DRM-Message-Digest",digest);

		InputStream in = request.execute(url, jsonArray);

		// The status is checked before the body is read, so a 500 reply becomes "S500" and its
		// body is never parsed.
		if(request.responseCode != 200) {
			throw new Exception("S"+request.responseCode);
		}

		String str = StreamUtils.readStream(in);

		// Long.parseLong throws NumberFormatException if the header is missing. Only stale replies
		// are rejected: with timeoutSeconds at 60, a reply stamped 1000 and checked at 1100 gives
		// 100 > 60 and fails, while a stamp later than the local clock gives a negative difference
		// and passes.
		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// Validate
		String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()),	domainPublicKey)));
		// The body is parsed and re-printed with gsonWithNulls before hashing, so the hashed text
		// is the pretty-printed JSON followed by "||" and the reply timestamp; for a reply stamped
		// 1000 the text ends in "||1000". Both sides are Base64 strings, so comparing them with
		// equals compares the digest bytes.
		String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(DrmClient.gsonWithNulls.toJson(JsonParser.parseString(str).getAsJsonObject())).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
		if (!reDigest.equals(oriDigest)) {
				throw new Exception("C003");
		}

		return str;
    }

    /**
     * Unlike the other calls, this one builds its own request digest, from the request path and
     * the current time, and returns raw certificate bytes instead of text. The input stream is
     * closed in the finally block on every path after execute.
     */
    public static byte[] getCertificate(String domain, String pinCode, PublicKey publicKey) throws Exception {
    	HttpRequest  request = new HttpRequest("GET");

    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/certificate") .toString();
		request.setHeader("Content-type","application/json;charset=utf-8");
        Long timestamp = (System.currentTimeMillis() / 1000L);
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
		request.setHeader("pin_code", pinCode);
        request.setHeader("DRM-Message-Id", messageId);
        request.setHeader("DRM-Message-Timestamp", timestamp.toString());

        // The signed text is the path without the base URL and uses the raw, unencoded domain; for
        // domain "d" and time 1000 it is "/drm/domains/d/certificate||1000".
        String key = new StringBuffer("/drm/domains/").append(domain).append("/certificate").append("||").append(timestamp).toString();
        // The digest of the path text is encrypted with the given public key and Base64-encoded,
        // and the same key later decrypts the reply digest.
        String digest = new String(Base64.encodeBase64(CryptoUtils.rsaEncrypt(DigestUtil.digest(key), publicKey )));

		request.setHeader("DRM-Message-Digest", digest);
		InputStream in = request.execute(url);
		try {

		if(request.responseCode != 200) {
			// The error body is printed before the "S" code is thrown, which also drains the
			// stream.
			System.out.println(StreamUtils.readStream(in));
			throw new Exception("S"+request.responseCode);
		}

		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// The body is copied as bytes, not decoded as text, because the certificate is binary.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n=in.read(buf))!=-1) {
				baos.write(buf,0,n);
		}

        // Validate
        String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()),	publicKey)));
        // The hashed text is the Base64 form of the received bytes plus "||" plus the reply
        // timestamp, so any byte changed in transit produces C003.
        String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(new String(Base64.encodeBase64(baos.toByteArray()))).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
        if (!reDigest.equals(oriDigest)) {
                throw new Exception("C003");
        }

        return baos.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
        }
	}

    /**
     * No reply checks are made and no exception is thrown for a non-200 status. The result map
     * always holds "responseCode" as a decimal string and "responseBody".
     */
    public static Map<String,String> getDevice(String domain, String deviceId, PublicKey domainPublicKey, Long timestamp, String digest) throws Exception
    {
    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/devices/").append(deviceId).toString();

		app.net2.HttpRequest request = DefaultHttpRequestFactory.create(RequestType.HTTP);
		request.setMethod("GET");
		request.putHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.putHeader("DRM-API-Version","3.0");
		request.putHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.putHeader("DRM-Domain-Id",domain);
        request.putHeader("DRM-Message-Id", messageId);
        request.putHeader("DRM-Message-Timestamp",timestamp.toString());
        request.putHeader("DRM-Message-Digest", digest);

    	InputStream in = request.open(url);
    	int responseCode = request.getResponseCode();

    	// When the status is not 200 the body stays "", so callers must read responseCode to tell
    	// an empty success from a failure.
    	String response = "";
    	if(200 == responseCode) {
    		response = StreamUtils.readStream(in);
    	}

    	Map<String,String> retMap = new HashMap<String,String>();
		retMap.put("responseCode",String.valueOf(responseCode));
		retMap.put("responseBody",response);
		return retMap;
    }

    /**
     * The timestamp is the current time in seconds and the digest comes from the caller, so that
     * digest must have been computed for this same second. The reply is returned without the C001
     * to C003 checks.
     */
    public static String listDevices(String domain, PublicKey publicKey, String digest) throws Exception {
        String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/devices").toString();
        Long timestamp = (System.currentTimeMillis()/1000L);
        SignatureInfo sign = new SignatureInfo(publicKey,timestamp,digest);

        app.net2.HttpRequest request = DefaultHttpRequestFactory.create(RequestType.HTTP);
        request.setMethod("GET");
        request.putHeader("Content-type","application/json;charset=utf-8");
        String messageId = UUID.randomUUID().toString();
        request.putHeader("DRM-API-Version","3.0");
        request.putHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
        request.putHeader("DRM-Domain-Id",domain);
        request.putHeader("DRM-Message-Id", messageId);
        request.putHeader("DRM-Message-Timestamp",timestamp.toString());
        request.putHeader("DRM-Message-Digest",digest);

        InputStream in = request.open(url);
        int responseCode = request.getResponseCode();

        if(responseCode == 200) {
        return StreamUtils.readStream(in);
        } else {
        throw new Exception("S"+responseCode);
        }

    }

    /**
     * Sent through an HTTPDIGEST request with openSigned, using the signature info and appId.
     * Status 413 is treated like 200 and its body is returned, while any other status is thrown as
     * "S" plus the code.
     */
    public static String registerDeviceV1(String domain, PublicKey domainPublicKey, Long timestamp, String digest, String appId) throws Exception
    {
    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/devices").toString();

    	SignatureInfo sign = new SignatureInfo(domainPublicKey,timestamp,digest);
		app.net2.HttpRequest  request = DefaultHttpRequestFactory.create(RequestType.HTTPDIGEST);
		request.putHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.putHeader("DRM-API-Version","1.0");
		request.putHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.putHeader("DRM-Domain-Id",domain);
        request.putHeader("DRM-Message-Id", messageId);
        request.putHeader("DRM-Message-Timestamp",timestamp.toString());
        request.putHeader("DRM-Message-Digest",digest);

    	InputStream in = request.openSigned(sign,url,appId);
    	int responseCode = request.getResponseCode();

    	if(responseCode == 200 || responseCode == 413 ) {
            return StreamUtils.readStream(in);
        } else {
            throw new Exception("S"+responseCode);
        }
    }

    /**
     * Sends DELETE for one device and returns the reply body on 200. No timestamp, message id or
     * digest checks are made on the reply.
     */
    public static String deleteDevice(String domain, String deviceId, PublicKey domainPublicKey, Long timestamp, String digest ) throws Exception {
    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/devices/").append(deviceId).toString();

    	SignatureInfo sign = new SignatureInfo(domainPublicKey,timestamp,digest);
		app.net2.HttpRequest  request = DefaultHttpRequestFactory.create(RequestType.HTTP);
        request.setMethod("DELETE");
		request.putHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.putHeader("DRM-API-Version","1.0");
		request.putHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.putHeader("DRM-Domain-Id",domain);
        request.putHeader("DRM-Message-Id", messageId);
        request.putHeader("DRM-Message-Timestamp",timestamp.toString());
        request.putHeader("DRM-Message-Digest",digest);

    	InputStream in = request.open(url);
    	int responseCode = request.getResponseCode();

    	if(responseCode == 200) {
            return StreamUtils.readStream(in);
        } else {
            throw new Exception("S"+responseCode);
        }

    }

    /**
     * Success is signalled only by returning without an exception. Unlike createSubDomain, the
     * digest is recomputed over the raw reply text, so it must match byte for byte what the server
     * hashed.
     */
    public static void deleteSubDomain(String domain, String subdomain, PublicKey domainPublicKey,	String digest) throws Exception
    {
    	HttpRequest  request = new HttpRequest("DELETE");

		String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/sub_domain/").append(subdomain).toString();
		request.setHeader("Content-type","application/json;charset=utf-8");
		Long timestamp = (System.currentTimeMillis()/1000L);
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
        request.setHeader("DRM-Message-Id", messageId);
        request.setHeader("DRM-Message-Timestamp",timestamp.toString());
        request.setHeader("DRM-Message-Digest",digest);

		InputStream in = request.execute(url);

		if(request.responseCode != 200) {
			throw new Exception("S"+request.responseCode);
		}

		String str = StreamUtils.readStream(in);

		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// Validate
		String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()), domainPublicKey)));
		String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(str).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
		if (!reDigest.equals(oriDigest)) {
		 		throw new Exception("C003");
		}
    }

	/**
	 * The chapters are wrapped in a Catalog and serialized with gsonWithNulls, so null fields
	 * appear in the PUT body. The timestamp is taken now, while the digest is supplied by the
	 * caller.
	 */
	public static void putDomainRights(String domain, List<Chapter> chapters, PublicKey domainPublicKey, String digest) throws Exception	{
		HttpRequest  request = new HttpRequest("PUT");

		String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/rights/domain/").append(CryptoUtils.encodeForUrl(domain)).toString();
		Catalog catalog = new Catalog();
		catalog.chapters = chapters;
		String jsonArray = DrmClient.gsonWithNulls.toJson(catalog);
		request.setHeader("Content-type","application/json;charset=utf-8");
		Long timestamp = (System.currentTimeMillis()/1000L);
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
		request.setHeader("DRM-Message-Id", messageId);
		request.setHeader("DRM-Message-Timestamp",timestamp.toString());
		request.setHeader("DRM-Message-Digest",digest);

		InputStream in = request.execute(url, jsonArray);

		if(request.responseCode != 200) {
			throw new Exception("S"+request.responseCode);
		}

		String str = StreamUtils.readStream(in);

		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// Validate
		String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()), domainPublicKey)));
		// The raw reply text is hashed as received, with no JSON re-printing.
		String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(str).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
		if (!reDigest.equals(oriDigest)) {
		 		throw new Exception("C003");
		}

    }

	/**
	 * The reply is verified like the others, then returned in a Credentials whose fields hold
	 * reply data rather than keys or tokens from login.
	 */
	public static Credentials getAssetRights(String domain, String contentId, PublicKey domainPublicKey, Long timestamp, String digest) throws Exception {
		HttpRequest  request = new HttpRequest("GET");

    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/assets/").append(contentId).append("/rights?domain=").append(CryptoUtils.encodeForUrl(domain)).toString();
		request.setHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
        request.setHeader("DRM-Message-Id", messageId);
        request.setHeader("DRM-Message-Timestamp",timestamp.toString());
        request.setHeader("DRM-Message-Digest",digest);

		InputStream in = request.execute(url);

		if(request.responseCode != 200) {
			throw new Exception("S"+request.responseCode);
		}

		Credentials credentials = new Credentials();
		// The body is re-printed with gsonWithNulls, and the result is used both for the digest
		// check and as the returned value. A body that is not a JSON object throws here.
		String response = DrmClient.gsonWithNulls.toJson(JsonParser.parseString(StreamUtils.readStream(in)).getAsJsonObject());

		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// Validate
		String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()), domainPublicKey)));
		String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(response).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
		if (!reDigest.equals(oriDigest)) {
		 		throw new Exception("C003");
		}

		// Here key is the domain key passed in, accessToken is the reply digest header,
		// refreshToken is the reply timestamp header, and userId is the re-printed JSON body.
		credentials.key = domainPublicKey;
		credentials.accessToken = request.getHeader("DRM-Message-Digest");
		credentials.refreshToken = request.getHeader("DRM-Message-Timestamp");
		credentials.userId = response;
		return credentials;
	}

	/**
	 * Same flow and Credentials mapping as getAssetRights, but for the /drm/apk/{appId}/rights
	 * endpoint.
	 */
	public static Credentials getApkRights(String domain, String appId, PublicKey domainPublicKey, Long timestamp, String digest) throws Exception {
		HttpRequest  request = new HttpRequest("GET");

    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/apk/").append(appId).append("/rights").append("?domain=").append(CryptoUtils.encodeForUrl(domain)).toString();
		request.setHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.setHeader("DRM-API-Version","1.0");
		request.setHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.setHeader("DRM-Domain-Id",domain);
        request.setHeader("DRM-Message-Id", messageId);
        request.setHeader("DRM-Message-Timestamp",timestamp.toString());
        request.setHeader("DRM-Message-Digest",digest);

		InputStream in = request.execute(url);

		if(request.responseCode != 200) {
			throw new Exception("S"+request.responseCode);
		}

		Credentials credentials = new Credentials();
		String response = DrmClient.gsonWithNulls.toJson(JsonParser.parseString(StreamUtils.readStream(in)).getAsJsonObject());

		Long oriTimestamp = Long.parseLong(request.getHeader("DRM-Message-Timestamp"));
		if (System.currentTimeMillis()/1000L - oriTimestamp > DrmConstants.timeoutSeconds) {
				throw new Exception("C001");
		}

		if(!messageId.equals(request.getHeader("DRM-Origin-Message-Id"))){
				throw new Exception("C002");
		}

		// Validate
		String oriDigest = new String(Base64.encodeBase64(CryptoUtils.rsaDecrypt(Base64.decodeBase64(request.getHeader("DRM-Message-Digest").getBytes()), domainPublicKey)));
		String reDigest  = new String(Base64.encodeBase64(DigestUtil.digest(new StringBuffer(response).append("||").append(request.getHeader("DRM-Message-Timestamp")).toString())));
		if (!reDigest.equals(oriDigest)) {
		 		throw new Exception("C003");
		}

		credentials.key = domainPublicKey;
		credentials.accessToken = request.getHeader("DRM-Message-Digest");
		credentials.refreshToken = request.getHeader("DRM-Message-Timestamp");
		credentials.userId = response;
		return credentials;
	}

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Upper-case hex encoding, two characters per byte
    public static String toHex(byte[] bytes) {
		final char[] buf = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 0xFF makes negative bytes map into the range 0 to 255, so byte -91
			// (0xA5) becomes the digits at indexes 10 and 5, giving "A5".
			final int b = bytes[i] & 0xFF;
			buf[2 * i + 0] = HEX_DIGITS[b >>> 4];
			buf[2 * i + 1] = HEX_DIGITS[b & 0x0F];
		}
		return new String(buf);
	}

    public static Integer counter = 0;

    public static List<String> messageLog = new ArrayList<String>();
    public static List<String> requestLog = new ArrayList<String>();

    /**
     * This is the version 3.0 form of registerDeviceV1 and it sets POST explicitly. Like getDevice
     * it returns a map with "responseCode" and "responseBody", but it throws "S" plus the code for
     * any status other than 200 or 413.
     */
    public static Map<String,String> registerDevice(String domain, PublicKey domainPublicKey, Long timestamp, String digest, String appId) throws Exception {
    	String url = new StringBuffer(DrmConstants.drmServerUrl).append("/drm/domains/").append(CryptoUtils.encodeForUrl(domain)).append("/devices").toString();
    	SignatureInfo sign = new SignatureInfo(domainPublicKey,timestamp,digest);
		app.net2.HttpRequest  request = DefaultHttpRequestFactory.create(RequestType.HTTPDIGEST);
		request.setMethod("POST");
		request.putHeader("Content-type","application/json;charset=utf-8");
		String messageId = UUID.randomUUID().toString();
		request.putHeader("DRM-API-Version","3.0");
		request.putHeader("DRM-API-Key",DrmConstants.drmDeviceUuid);
		request.putHeader("DRM-Domain-Id",domain);
        request.putHeader("DRM-Message-Id", messageId);
        request.putHeader("DRM-Message-Timestamp",String.valueOf(timestamp));
        request.putHeader("DRM-Message-Digest",digest);
    	InputStream in = request.openSigned(sign,url,appId);
    	int responseCode = request.getResponseCode();

    	if(responseCode != 200 && responseCode != 413) {
    	throw new Exception("S"+responseCode);
    	}
    	String response = StreamUtils.readStream(in);
    	Map<String,String> retMap = new HashMap<String,String>();
    	retMap.put("responseCode",String.valueOf(responseCode));
    	retMap.put("responseBody",response);
    	return retMap;
    }

    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateException, Exception {
    }

    // Layout: progress (1 byte), total (1 byte), last read (8 bytes), book id (32 bytes), device id (512 bytes)
    public static ReadingProgress decodeHeader(String content) throws DecoderException, IOException {
        ReadingProgress readingProgress = new ReadingProgress();
        byte[] b = new byte[1024];
        // The hex string decodes to bytes that are read in order into one shared 1024-byte scratch
        // buffer; each field is taken from the buffer's start right after its own read.
        ByteArrayInputStream decodeBuf = new ByteArrayInputStream(Hex.decodeHex(content.toCharArray()));

        decodeBuf.read(b, 0, 1);
        // The byte is read as signed, so a stored 0xC8 yields -56 rather than 200.
        readingProgress.progress = (int) ByteBuffer.wrap(b).get(0);
        decodeBuf.read(b, 0, 1);
        readingProgress.total = (int) ByteBuffer.wrap(b).get(0);
        decodeBuf.read(b, 0, 8);
        // ByteBuffer defaults to big-endian, so the eight bytes 00 00 00 00 00 00 03 E8 yield
        // 1000.
        readingProgress.lastRead = ByteBuffer.wrap(b).getLong(0);
        decodeBuf.read(b, 0, 32);
        // The whole 32-byte slot is decoded with the platform charset, and any padding stays in
        // the string because nothing is trimmed.
        readingProgress.bookId = new String(b, 0, 32);
        decodeBuf.read(b, 0, 512);
        readingProgress.deviceId = new String(b, 0, 512);

        decodeBuf.close();

        return readingProgress;
    }
}
