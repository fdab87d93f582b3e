package com.midaza.rt.backend.navajo.fsp;

/**
 * Supplies a page ID that getBlock may use to prefer free pages near that page.
 */
public interface FreeSpaceManagementHint {

	/**
	 * Returns the pageId of the page used as a hint
	 *
	 * @return page ID of the hint page
	 **/
	int mapHintToPageId();

}
