/*
 * Callback run on Back; LayoutManager installs one for each modal.
 */
package com.ralnotor.troposphere.interfaces;

public interface BackHandler {
	void backPressed();
}
