/*
 * Single callback that reports whether adding a bookmark succeeded.
 */
package com.ralrelix.frontepub;

public interface FrontAddBookmarkListener {
    void onFinish(boolean isSuccess);
}
