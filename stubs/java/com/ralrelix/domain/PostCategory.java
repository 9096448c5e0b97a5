package com.ralrelix.domain;

/**
 * Stand-in for the platform client library's category record (com.ralrelix.domain.PostCategory),
 * which AssetVO only holds in a list.
 */
public class PostCategory {
}
