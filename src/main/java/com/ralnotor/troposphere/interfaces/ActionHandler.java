/*
 * Callback given an action name and its JSON parameters, returning a boolean.
 */
package com.ralnotor.troposphere.interfaces;

import org.jsonmap.JSONObject;

public interface ActionHandler {
	boolean handleAction(String action, JSONObject params);
}
