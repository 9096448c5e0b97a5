/*
 * Declares the agent's operations as plain local calls. Unlike DrmRemoteService, they throw
 * Exception instead of RemoteException. Five of them declare no checked exception at all:
 * getFileSize, hasRights, getConvertedStatus, prepareDownload and removeRights.
 */
package drm.remote;

import com.jaltetix.drm.agent.domain.DrmConvertedStatus;

/**
 * The calls a DRM agent serves: certificate and domain setup, rights install and check, and the
 * decrypt session (DrmAgent implements it).
 */
public interface DrmServiceApi {
    int checkLicense(String filename) throws Exception;

    int countLicenses(String filename) throws Exception;

    void copyFile(String assetUUID, String fromFilename, String plainText) throws Exception;

    int getFileSize(String hdfValue);

    void resetState() throws Exception;

    int getVersion() throws Exception;

    int hasRights(String content);

    boolean isActive() throws Exception;

    /**
     * Returns the same DrmConvertedStatus type that DrmRemoteService passes across the binder.
     */
    DrmConvertedStatus getConvertedStatus(String leftBytes, String filename);

    int setPolicy(String actionName, int actionParameter, String format) throws Exception;

    void release() throws Exception;

    int prepareDownload(String packageName);

    int removeRights(String statusName);

    String getDecryptedText(String filename, int actionType, String format) throws Exception;

    String readContent(String filename, int leftParameter) throws Exception;

    int queryRights(String actionName, int actionParameter) throws Exception;
}
