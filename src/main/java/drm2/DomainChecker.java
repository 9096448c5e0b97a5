/*
 * Checks a device's membership in a domain. Offline it reports true without any check; online it
 * signs the request path with the agent.
 */
package drm2;

import com.jaltetix.drm.agent.DrmAgent;

import app.io.ConnectivityChecker;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;

public class DomainChecker {
	public String domain;
	public String device;
			
	public DomainChecker(String domain, String device) {
		this.domain = domain;
		this.device = device;
	}
	
	public boolean checkDevice(DrmAgent drmAgent) {
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) {
			try {
				CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream(DrmAgent.certificatePath));
				// Unix time in seconds, appended after "||" to the path that gets signed.
				long timestamp = (System.currentTimeMillis() / 1000);
				
				StringBuffer text = new StringBuffer("/drm/domains/").append(domain).append("/devices/")
						.append(device).append("||").append(timestamp);

				byte[] sigHash = drmAgent.getMessageDigest(DigestUtil.digest(text.toString()));
				if(sigHash == null)
					throw new Exception("N001");
			} catch (Exception e) {
				// Exceptions from key loading or signing are swallowed here. Control then falls
				// through to return false.
				e.toString();
			}
		} else {
			return true;
		}

		return false;
	}
}
