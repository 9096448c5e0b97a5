/*
 * Single callback for a back-key press.
 */
package com.ralrelix.frontepub;

public interface FrontEpubKeyListener {
    void onKeyBack();
}
