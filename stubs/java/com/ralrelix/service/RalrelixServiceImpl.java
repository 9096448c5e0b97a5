package com.ralrelix.service;

import com.ralrelix.iservice.IService;

/**
 * Stand-in for the Ralrelix platform client (com.ralrelix.service), which has no served package.
 * Nothing in the app calls it; this stand-in reaches no server and answers every call with null
 * (no login, no assets, no loan).
 */
public class RalrelixServiceImpl implements IService {
    public <T> T authenticate(String baseUrl, String json) { return null; }

    public <T> T getAssets(String baseUrl, String path) { return null; }

    public <T> T getSubCategoryAssets(String baseUrl, String categoryId) { return null; }

    public <T> T getAssetMeta(String baseUrl, String assetId, String query) { return null; }

    public <T> T getAssetsUsingList(Object digestParm, String baseUrl, String query, String userId) { return null; }

    public <T> T getEntranceLendRules(String baseUrl, String userId) { return null; }

    public <T> T lendAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData) { return null; }

    public <T> T reserveAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData) { return null; }

    public <T> T renewAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData) { return null; }

    public <T> T returnAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData) { return null; }
}
