package com.ralnotor.troposphere;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertTrue;

public class InteractionsTest extends AppTest {
	private static final String PAGE = "http://live.content.example/app/1.3/pages/interactions/index.json";

	private String click(String text) throws InterruptedException {
		Screen.click(text);
		return Screen.settle(activity);
	}

	@Test
	public void oneDrugListsItsInteractionsAndAResultOpensTheInteraction() throws Exception {
		launch();
		tap(PAGE);
		click("Aspirin");
		String found = click("Find interactions");
		assertTrue(found, found.contains("html: Interactions of Aspirin Warfarin : Higher bleeding risk (major) Ibuprofen : Less aspirin effect (moderate)\n"));
		String interaction = tap("tropo://#ViewInteraction?id=1");
		assertTrue(interaction, interaction.contains("html: Aspirin + Warfarin Higher bleeding risk Major interaction (#1) Both thin the blood.\n"));
	}

	@Test
	public void severalDrugsListTheInteractionsBetweenThemAndADroppedDrugIsLeftOut() throws Exception {
		launch();
		tap(PAGE);
		click("Aspirin");
		click("Warfarin");
		click("Ibuprofen");
		// A second click on Aspirin hits the first Aspirin row on screen, which is the picked
		// entry, so it is unpicked and the result covers only Warfarin and Ibuprofen.
		String picked = click("Aspirin");
		assertTrue("the first Aspirin row is the picked one, its tap drops it", picked.contains("text: Warfarin\ntext: Ibuprofen\ntext: Find interactions\n"));
		String found = click("Find interactions");
		assertTrue(found, found.contains("html: Interactions between Warfarin Ibuprofen Ibuprofen + Warfarin : Higher bleeding risk (major)\n"));
	}
}
