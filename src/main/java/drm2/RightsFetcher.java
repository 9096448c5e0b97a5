/*
 * Downloads the rights for one asset, or for one app package when no asset id is given, and saves
 * them with RightsDao. The request is signed over its path and a timestamp. The server's
 * credentials carry the rights JSON in the user id field and two tokens that are stored alongside
 * it.
 */
package drm2;

import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.rights.RightObject;

import java.security.PublicKey;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import errors.DrmException;

import app.io.ConnectivityChecker;
import app.model2.Credentials;

import drm.api.CryptoUtils;
import drm.api.DigestUtil;
import drm.api.DrmClient;
import drm.rights.RightsDao;

public class RightsFetcher {
	public String domain;
	public String assetId;
	public String packageName;
	
	/**
	 * The token argument is not stored.
	 */
	public RightsFetcher(String domain, String assetId, String token, String packageName) {
		this.assetId = assetId;
		this.packageName = packageName;
		this.domain = domain;
	}
	
	public void refreshRights(DrmAgent drmAgent) throws Exception {
		ConnectivityChecker checker = ConnectivityChecker.getInstance();
		if(checker.isInternetReachable()) { 
			PublicKey key = CryptoUtils.loadPublicKey(DrmClient.class.getResourceAsStream(DrmAgent.certificatePath));
			
			long timestamp = (System.currentTimeMillis() / 1000);
			StringBuffer text = new StringBuffer();
			// assetId takes precedence over packageName. If both are null, neither request below
			// is made, credentials stays null and the method returns without saving anything.
			if (assetId != null) {
				text.append("/drm/assets/").append(assetId).append("/rights?domain=")
				    .append(domain).append("||").append(timestamp);
			} else if (assetId == null && packageName != null) {
				text.append("/drm/apk/").append(packageName).append("/rights?domain=")
				.append(domain).append("||").append(timestamp);
			}
			
			byte[] sigHash = drmAgent.getMessageDigest(DigestUtil.digest(text.toString()));
			if(sigHash == null)
				throw new Exception("N001");
			
			String sigBase64 = new String(Base64.encodeBase64(sigHash));
			
			Credentials credentials = null;
			
			if (assetId != null) {
				credentials = DrmClient.getAssetRights(domain, assetId, key, timestamp, sigBase64);
			} else if (assetId == null && packageName != null) {
				credentials = DrmClient.getApkRights(domain, packageName, key, timestamp, sigBase64);
			}
			
			if (credentials != null) {
				credentials.getUserId();
				// The user id field holds the rights object as JSON text, which is parsed into a
				// RightObject.
				byte[] userDataByte = credentials.getUserId().getBytes();
				
				ObjectMapper mapper = new ObjectMapper();
				// Ignores unknown JSON properties so that extra server fields do not break
				// parsing.
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				RightObject right = mapper.readValue(userDataByte, RightObject.class);
				
				String ds = credentials.getAccessToken();
				String ts = credentials.getRefreshToken();
				
				// assetId and right's asset_id should be the same
				if ((assetId != null && assetId.equals(right.getAsset_id())) || (assetId == null && packageName != null)) {
					RightsDao dao = new RightsDao();
					dao.drmAgent = drmAgent;
					RightObject rightData = new RightObject(domain);
					rightData.setAsset_id(right.getAsset_id());
					rightData.setDs(ds);
					rightData.setTs(ts);
					rightData.setData(new String(userDataByte));
					rightData.setPackageName(packageName);
					Date today = new Date();
					long timeInMillis = today.getTime();
					// The update time is stored as epoch milliseconds in string form.
					rightData.setUpdateTime(String.valueOf(timeInMillis));
					
					// Tries an update first and falls back to an insert if the update throws, for
					// example when no row exists yet.
					try {
						dao.updateRight(rightData);
					}
					catch(Exception e) {
						dao.insertRight(rightData);
					}
				}
				else {
					throw new Exception("A013");
				}
			} 
		} else {
			// Offline, a DrmException with A010 is thrown and no stored rights are touched.
			throw new DrmException("A010");
		}
	}
}
