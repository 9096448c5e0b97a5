/*
 * Creates a sub-domain under a parent domain on the DRM server and records it in the DomainStore.
 * If the pair is already stored locally it returns at once without using the network. Otherwise it
 * signs a JSON token payload plus a timestamp, sends it, and on a non-null reply saves the record
 * and sets joined.
 */
package drm2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.FuhuDrmAgent;

import java.security.PublicKey;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import app.io.ConnectivityChecker;
import app.io.DebugLog;
import app.model2.Token;
import app.model2.Wrapper;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;
import drm.rights.DomainStore;

public class SubDomainJoiner {
	public String domain;
	public String subDomain;
	public int count;
	public boolean joined = false;
	
	public SubDomainJoiner(String domain, String subDomain) {
		this.domain = domain;
		this.subDomain = subDomain;
	}
	
	public void join(FuhuDrmAgent drmAgent) throws Exception {
		DomainStore store = new DomainStore();
		store.drmAgent = drmAgent;
		
		// A local hit is enough to report joined, so no server check is made for sub-domains
		// already recorded.
		if (store.findSubDomain(domain, subDomain) != null) {
			joined = true;
			return;
		}
		DebugLog. appendLog("DRM service start to add sub-domain for " + subDomain + "...\n");
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) {
			PublicKey key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream(DrmAgent.certificatePath));
			long timestamp = (System.currentTimeMillis() / 1000);
			Wrapper data = new Wrapper();
			// The payload wraps a Token built from the sub-domain name. Its JSON form is what gets
			// signed and sent.
			data.token = new Token(subDomain);
			// Unlike DomainJoiner, this Gson also allows NaN and infinite float values. The string
			// it produces is both signed and sent, so the two must stay the same.
			Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy/MM/dd HH:mm:ss").setPrettyPrinting().create();
			String dataFingerPrint = gson.toJson(data);
			StringBuffer text = new StringBuffer(dataFingerPrint)
			.append("||").append(timestamp);

			byte[] sigHash = drmAgent.getMessageDigest(DigestUtil.digest(text.toString()));
			if(sigHash == null)
				throw new Exception("N001");
			String sigBase64 = new String(Base64.encodeBase64(sigHash));
			
			// A non-null response counts as success; on null, joined stays false and no exception
			// is thrown.
			if(DrmClient.createSubDomain(domain, key, timestamp, sigBase64, dataFingerPrint) != null) {
				Date today = new Date();
				// Stores the sub-domain as the record key with the parent domain as its second
				// field.
				store.saveDomainRecord(subDomain, domain, today);
				joined = true;
				DebugLog. appendLog("DRM service add sub-domain successfully. \n");
			}
		} else {
			// Offline there is no fallback, unlike DomainJoiner's 30-day rule.
			throw new Exception("A003");
		}
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isJoined() {
		return joined;
	}
}
