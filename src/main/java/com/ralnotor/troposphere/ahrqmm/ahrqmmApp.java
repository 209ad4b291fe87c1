package com.ralnotor.troposphere.ahrqmm;

import com.ralnotor.troposphere.BaseApp;

/** ahrqmmApp
 * 
 * Custom Application class of ahrqmm application
 * 
 */
public class ahrqmmApp extends BaseApp {
	@Override
	public void onCreate() {
		// Keeps BaseApp's startup; any app-specific setup would have to follow this call.
		super.onCreate();
	}
}
