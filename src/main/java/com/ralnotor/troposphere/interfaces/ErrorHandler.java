/*
 * Callback handed a cache response to show as an error.
 */
package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

public interface ErrorHandler {
	void showError(CacheResponse response);
}
