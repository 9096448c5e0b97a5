/*
 * Callbacks for media-overlay playback: button refresh, page turns, spread checks, and showing or
 * cancelling highlights.
 */
package com.ralrelix.newepub;

public interface MediaOverlayCallback {

	void updateMediaBtn();

	void turnToNextPage();

	boolean canPlaySpreadAnotherPage(int positionInStructure);

	void showMediaOverlay(String id);

	void cancelMediaOverlay();
}
