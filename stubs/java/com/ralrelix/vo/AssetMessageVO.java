package com.ralrelix.vo;

/**
 * Stand-in for the platform client library's answer to a loan, reservation, renewal or return
 * (com.ralrelix.vo.AssetMessageVO). LibrarySession only passes it on.
 */
public class AssetMessageVO {
}
