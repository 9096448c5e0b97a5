/*
 * Base for DRM helpers: it owns the DRM agent that concrete subclasses delegate to, and declares
 * the license, decryption, digest and activation operations they must supply. The agent is created
 * only in initAgent, so a helper needs that call, or a parcel that restored the agent, before any
 * delegating method is used.
 */
package com.ralrelix.domain;

import android.content.Context;
import android.os.Parcelable;

import com.jaltetix.drm.agent.DrmAgent;
import com.jaltetix.drm.agent.domain.DrmConvertedStatus;
import com.jaltetix.drm.agent.domain.FuhuDomain;

public abstract class AbstractDRMHelper implements Parcelable {

    /**
     * Public so subclasses and their parcel code can read and replace it; it stays null until
     * initAgent runs or a parcel restores it.
     */
    public DrmAgent agent;

    public void initAgent(Context context, String domainId, String domainName, String server_url, String url) {
        FuhuDomain domain = new FuhuDomain(domainId, domainName, server_url, url);
        this.agent = new DrmAgent(domain);
        agent.initialize(context);
    }

    /**
     * 確認是否已登入或已激活
     */
    public abstract boolean isLoggedIn() throws Exception;

    /**
     * 檢查相關檔案是否可以閱讀
     */
    public abstract int checkStatus(String key, int start, String filePath) throws Exception;

    /**
     * 從作品的路徑中取得解密後的內容
     */
    public abstract String fetchContent(String path, int start, String filePath) throws Exception;

    /**
     * 清除作品的使用權限
     */
    public abstract void clearLicense(String path);

    /**
     * 將檔案轉成串流物件
     */
    public abstract DrmConvertedStatus convertFile(String key, String path);

    /**
     * 離線提供方法
     */
    public abstract void setOffline(boolean offline) throws Exception;

    /**
     * 取得DRM MessageDigest
     */
    public abstract byte[] digest(byte[] bs);

    /**
     * 激活
     */
    public abstract boolean activate(String identity);
}
