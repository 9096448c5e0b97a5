/*
 * Adds file-path rights checks, APK rights installation and a sub-domain join on top of DrmAgent,
 * all using its user key and rights storage.
 */
package com.jaltetix.drm.agent;

import com.jaltetix.drm.agent.domain.FuhuDomain;
import com.jaltetix.drm.agent.rights.RightsStatus;

import drm2.SubDomainJoiner;

import app.io.DebugLog;

import drm.remote.DrmTaskApi;

import drm.rights.RightsDao;

public class FuhuDrmAgent extends DrmAgent implements DrmTaskApi {
    public FuhuDrmAgent(FuhuDomain fuhuDomain) {
        super(fuhuDomain);
    }

    /**
     * Maps the path to an asset id stored under the user key, then calls checkRights with an empty
     * book type and no content code, logging the status name; a null asset id gives
     * RIGHTS_NOT_ACQUIRED.
     */
    @Override
    public int getFileStatus(String filePath, int actionType) throws Exception {
        DebugLog.appendLog("DRM service check rights for \"" + filePath + "\"\n");
        RightsDao rightsDao = new RightsDao();
        rightsDao.drmAgent = this;
        int checkRights = checkRights(rightsDao.findAssetId(getUserKey(), filePath), actionType, "", null);
        DebugLog.appendLog("DRM service got rights status is " + RightsStatus.getRightsStatus(checkRights).name() + "\n\n");
        return checkRights;
    }

    /**
     * The package name serves as the asset id and fromFilename fills copyFile's third argument,
     * leaving the second null.
     */
    @Override
    public void registerFile(String packageName, String fromFilename) throws Exception {
        DebugLog.appendLog("DRM service install APK rights...\n");
        copyFile(packageName, null, fromFilename);
    }

    /**
     * Ends DrmService's setup: the sub-domain join that its domain wait left out.
     */
    public void completeSetup() throws Exception {
        release2();
    }

    /**
     * Joins only when the domain name has non-whitespace text, passing the domain id and name;
     * otherwise it does nothing.
     */
    @Override
    public void release2() throws Exception {
        if (domain.getDomainName() != null && domain.getDomainName().trim().length() > 0) {
            new SubDomainJoiner(domain.getDomainId(), domain.getDomainName()).join(this);
        }
    }
}
