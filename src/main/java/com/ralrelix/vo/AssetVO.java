/*
 * Mutable holder for a list response: assets with a type, a response code, a total count and post
 * categories, filled through setters and read through getters with no checks.
 */
package com.ralrelix.vo;

import com.ralrelix.domain.Asset;
import com.ralrelix.domain.PostCategory;

import java.util.List;

public class AssetVO {
    private List<Asset> assets;
    private String type;
    private int responseCode;
    /**
     * Kept apart from assets; nothing here derives it from the list's size.
     */
    private int totalCount;
    private List<PostCategory> postCategories;

    public List<Asset> getAssets() {
        return assets;
    }

    public List<PostCategory> getPostCategories() {
        return postCategories;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getType() {
        return type;
    }

    public void setAssets(List<Asset> assets) {
        this.assets = assets;
    }

    public void setPostCategories(List<PostCategory> postCategories) {
        this.postCategories = postCategories;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setType(String type) {
        this.type = type;
    }
}
