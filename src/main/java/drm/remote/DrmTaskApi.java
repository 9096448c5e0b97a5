package drm.remote;

/**
 * The extra calls of the agent that DrmService serves: APK rights and the deferred sub-domain
 * join (FuhuDrmAgent implements it).
 */
public interface DrmTaskApi {
    int getFileStatus(String filePath, int actionType) throws Exception;

    void registerFile(String packageName, String fromFilename) throws Exception;

    void release2() throws Exception;
}
