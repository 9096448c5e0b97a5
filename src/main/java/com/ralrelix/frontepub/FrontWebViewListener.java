/*
 * Single callback for when a page has finished loading.
 */
package com.ralrelix.frontepub;

public interface FrontWebViewListener {
    void onPageFinished();
}
