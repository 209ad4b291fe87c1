/*
 * Shows a TropoController view as a modal through the layout manager instead of as the main view,
 * and never caches its resources.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

public class ModalTropoController extends TropoController {

	public ModalTropoController(NavigationManager manager) {
		super(manager, "application/x-modal-tropo+json");
	}

	@Override
	protected void showView() {
		manager.getLayoutManager().setModal(view, this);
	}
	
	@Override
	protected boolean isCacheable(JSONObject resources) {
		return false;
	}

}
