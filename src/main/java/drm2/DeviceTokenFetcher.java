/*
 * Fetches a certificate for a domain and device from the DRM server and caches it in the token
 * field. It needs internet access and the bundled public key before making the request.
 */
package drm2;

import com.jaltetix.drm.agent.DrmAgent;

import java.security.PublicKey;

import app.io.ConnectivityChecker;

import drm.api.CryptoUtils;
import drm.api.DrmClient;

public class DeviceTokenFetcher {
	public String domain;
	public String device;
	public byte[] token;
	
	public DeviceTokenFetcher(String domain, String device) {
		this.domain = domain;
		this.device = device;
	}
	
	/**
	 * If loading the public key fails, the cause is replaced by an Exception with message A006. A
	 * successful fetch also stores the bytes in token.
	 */
	public byte[] fetchToken() throws Exception {
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) { 
			
			PublicKey key = null;
			try {
				key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream(DrmAgent.certificatePath));
			} catch (Exception e) {
				throw new Exception("A006") ;
			}
			
			token = DrmClient.getCertificate(domain, device, key);
			return token;
		}
		else {
			// When offline, no request is made and the token is left as it was.
			throw new Exception("A001");
		}
	}
	
	public byte[] getToken() {
		return token;
	}
	
	public void setToken(byte[] token) {
		this.token = token;
	}
}
