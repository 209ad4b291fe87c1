/*
 * Receives the request code, result code and intent of a finished activity.
 */
package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

public interface ActivityResultHandler {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
