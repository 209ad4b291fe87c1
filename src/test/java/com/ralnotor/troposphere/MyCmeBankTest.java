/*
 * Tests the certificate bank modal, where the user picks a provider and credit type, adds a photo
 * through the Camera stub and sends the certificate. Both tests listen for app messages before
 * launch, through the heard list of MyCmeAppTest. They then wait with settleWhile until the
 * sending text is gone. The first test also inspects the newest upload the stub server wrote under
 * target/stub-uploads.
 */
package com.ralnotor.troposphere;

import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Camera;
import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyCmeBankTest extends MyCmeAppTest {
	@Test
	public void photoIsSentWithTheChosenProviderAndCreditType() throws Exception {
		listen("bank.first_certificate_uploaded", "bank.certificate_uploaded", "haymarket.reload_account_data");
		launch();
		Camera.install(activity);
		tap(MYCME + "bank.json?transition=modal");
		tap("#Provider");
		// The provider name arrives URL-encoded: %2B becomes a literal plus and %20 a space, as
		// the next assertion shows.
		String screen = tap("#Back?name=Smith%2BJones%20Clinic");
		assertTrue(screen, screen.contains("html: Provider: Smith+Jones Clinic Credit type: Add photo"));
		tap("#CreditType");
		tap("#SelectCreditType?type=AMA%20PRA%20Category%201&id=1");
		tap("#AddPhoto");
		// The Camera stub must answer the photo request the app made.
		assertTrue(Camera.answer(activity));
		screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("Credit type: AMA PRA Category 1 Photo added."));
		tap("#SendCertificate");
		screen = settleWhile("Sending the certificate");
		assertFalse(screen, screen.contains("Provider"));
		// Three messages in order: the first-upload message, the upload message with its session
		// count at 1, then a reload of account data.
		assertEquals(3, heard.size());
		assertTrue(heard.toString(), heard.get(0).equals("bank.first_certificate_uploaded{}")
				&& heard.get(1).contains("\"certificates_uploaded_this_session\":1") && heard.get(2).equals("haymarket.reload_account_data{}"));
		Path upload;
		try (Stream<Path> uploads = Files.list(Paths.get("target/stub-uploads"))) {
			// Takes the upload folder whose path sorts last.
			upload = uploads.max(Path::compareTo).get();
		}
		assertTrue(Files.readString(upload.resolve("meta.json")).contains("\"provider_name\":\"Smith+Jones Clinic\""));
		assertTrue(Files.size(upload.resolve("file.jpg")) > 0);
	}

	@Test
	public void withoutPhotoTheServersReasonShowsAndTryAgainSendsOnceOneIsAdded() throws Exception {
		listen("bank.certificate_uploaded");
		launch();
		Camera.install(activity);
		tap(MYCME + "bank.json?transition=modal");
		tap("#CreditType");
		tap("#SelectCreditType?type=AMA%20PRA%20Category%201&id=1");
		tap("#SendCertificate");
		String screen = settleWhile("Sending the certificate");
		// Without a photo the server's own reason shows on screen and the bank stays open for
		// another try.
		assertTrue(screen, screen.contains("text: The upload has no file part"));
		tap("#AddPhoto");
		Camera.answer(activity);
		Screen.settle(activity);
		// Adding the photo brings up a dialog; its positive button sends the certificate again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen = settleWhile("Sending the certificate");
		assertFalse(screen, screen.contains("Provider"));
		// Only the successful send posts bank.certificate_uploaded; the failed one posted nothing.
		assertEquals(1, heard.size());
	}
}
