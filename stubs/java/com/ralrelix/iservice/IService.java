package com.ralrelix.iservice;

/**
 * Stand-in for the interface of the Ralrelix platform client library (com.ralrelix.iservice),
 * which has no served package. Only the calls LibrarySession makes; the value types are the
 * caller's own (LoginResult, AssetVO, AssetMeta, LendRuleVO, AssetMessageVO), inferred at the call.
 */
public interface IService {
    <T> T authenticate(String baseUrl, String json);

    <T> T getAssets(String baseUrl, String path);

    <T> T getSubCategoryAssets(String baseUrl, String categoryId);

    <T> T getAssetMeta(String baseUrl, String assetId, String query);

    <T> T getAssetsUsingList(Object digestParm, String baseUrl, String query, String userId);

    <T> T getEntranceLendRules(String baseUrl, String userId);

    <T> T lendAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData);

    <T> T reserveAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData);

    <T> T renewAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData);

    <T> T returnAsset(Object digestParm, String baseUrl, String bookId, String userId, String postData);
}
