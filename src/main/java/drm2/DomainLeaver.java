/*
 * Removes this device from a DRM domain on the server, then deletes the local domain record if one
 * exists. It only works online.
 */
package drm2;

import com.jaltetix.drm.agent.DrmAgent;

import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;

import errors.DrmException;

import app.io.ConnectivityChecker;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;
import drm.rights.DomainStore;

import records.DomainRecord;

public class DomainLeaver {
	public String device;
	public String domain;
	public boolean removed = false;
	public int count;
	
	public DomainLeaver(String domain, String device) {
		this.domain = domain;
		this.device = device;
	}	
	
	public void leave(DrmAgent drmAgent) throws Exception {
		DomainStore store = new DomainStore();
		store.drmAgent = drmAgent;
		
		DomainRecord record = store.findDomain(domain);
		
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) {
			// Loads the public key from a fixed resource path instead of DrmAgent.certificatePath,
			// as the other classes in this package do.
			PublicKey key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream("/fuhu.cer"));
			
			long timestamp = (System.currentTimeMillis() / 1000);
			// The signed text is the REST path of the device plus "||" and the Unix time in
			// seconds.
			StringBuffer text = new StringBuffer("/drm/domains/").append(domain).
					append("/devices/").append(device).
					append("||").append(timestamp);
			
			byte[] sigHash = drmAgent.getMessageDigest(DigestUtil.digest(text.toString()));
			if(sigHash == null)
				throw new Exception("N001");
			String sigBase64 = new String(Base64.encodeBase64(sigHash));
			
			// The local record is removed only after deleteDevice returns normally; if the call
			// throws, the local state and removed stay as they were.
			DrmClient.deleteDevice(domain, device, key, timestamp, sigBase64);
			if (record != null) {
				store.removeDomain(domain);
			}
			removed = true;
		} else {
			// Offline, it throws a DrmException rather than a plain Exception, so callers can tell
			// this case apart.
			throw new DrmException("A007");
		}

	}
	
	public int getCount() {
		return count;
	}
	
	public boolean isRemoved() {
		return removed;
	}
}
