/*
 * Registers this device with a DRM domain and records the join locally in a DomainStore. Online,
 * it signs a JSON description of the device plus a timestamp and sends both to the server; a
 * non-null reply counts as success. Offline, it accepts an earlier local join only if it is no
 * more than 30 whole days old. Either path sets joined.
 */
package drm2;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltetix.drm.agent.DrmAgent;

import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import app.io.ConnectivityChecker;
import app.io.DebugLog;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;
import drm.rights.DomainStore;

import records.DomainRecord;

public class DomainJoiner {
	public String domain;
	public String deviceId;
	public boolean joined = false;
	public int count;
	
	public DomainJoiner(String domain, String deviceId) {
		this.domain = domain;
		this.deviceId = deviceId;
	}	
	
	/**
	 * The local record is read before the connectivity check because both branches need it: online
	 * to update or create it, offline to check its age.
	 */
	public void join(DrmAgent drmAgent) throws Exception {
		DomainStore store = new DomainStore();
		store.drmAgent = drmAgent;
		
		DomainRecord record = store.findDomain(domain);
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) {
			PublicKey key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream(DrmAgent.certificatePath));
			
			long timestamp = System.currentTimeMillis() / 1000;
			// LinkedHashMap keeps insertion order, so the JSON fields always come out as id, name,
			// platform, os_version, brand, model.
			Map<String, String> data = new LinkedHashMap<String, String>();
			data.put("id", deviceId);
			data.put("name", android.os.Build.DEVICE);
			data.put("platform", "android");
			data.put("os_version", android.os.Build.VERSION.RELEASE);
			data.put("brand", android.os.Build.BRAND);
			data.put("model", android.os.Build.MODEL);
			
			// The same pretty-printed string is both signed and sent, so any change to these Gson
			// settings changes the signed text and the request body together.
			Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create();
			String dataFingerPrint = gson.toJson(data);
			
			StringBuffer textData = new StringBuffer(dataFingerPrint)
					.append("||").append(timestamp);
			
			// The signature covers the device JSON plus "||" plus the seconds timestamp. A null
			// signature aborts the join with N001.
			byte[] sigHash = drmAgent.getMessageDigest(DigestUtil.digest(textData.toString()));
			if(sigHash == null)
				throw new Exception("N001");
			String sigBase64 = new String(Base64.encodeBase64(sigHash));
			
			String responseString = DrmClient.registerDeviceV1(domain, key, timestamp, sigBase64, dataFingerPrint);
			// Any non-null response means success, whatever it contains.
			if(responseString != null) {
				JsonParser parser = new JsonFactory().createJsonParser(responseString);
				JsonToken token;
				while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
					if ("device".equals(fieldName)) {
						parser.nextToken();
						while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT) {
							fieldName = parser.getCurrentName();
							parser.nextToken();
							String value = parser.getText();
						}
					}
				}

				// An existing record just gets a new join time; otherwise a record is created with
				// a null second argument.
				if (record != null) {
					record.setJoinedAt(new Date());
					store.updateDomainRecord(record);
				} else {
					store.saveDomainRecord(domain, null, new Date());
				}
				joined = true;
			}
		} else {
			// 確認是否已經加入過，並且沒有超過 30 天
			if (record == null) {
				throw new Exception("A004");
			}
			Calendar today = Calendar.getInstance();
			today.setTime(new Date());
			Calendar day30 = Calendar.getInstance();

			// The millisecond difference uses integer division before widening to double, so
			// partial days are dropped. A join 30.9 days ago counts as 30 and passes; one 31.2
			// days ago counts as 31 and throws A005.
			double days = (day30.getTimeInMillis() - record.getJoinedAt().getTime()) / (1000 * 60 * 60 * 24);
			if (days > 30) {
				throw new Exception("A005");
			} else {
				DebugLog. appendLog("DRM service join domain offline, and domain is not expired.\n");
				joined = true;
			}
		}
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isJoined() {
		return joined;
	}
}
