/*
 * Tests the course certificate screen after signIn: its rendered pages, and the error screens for
 * a course without a certificate and for one missing from the exam history. It also e-mails the
 * certificate with the stub server offline and then online. all walks a view tree depth-first and
 * collects every view of a class. certificatePagesAreRendered uses it to find the
 * MyCmeCertificateView and then its ImageView pages.
 */
package com.ralnotor.troposphere;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Screen;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyCmeCertificateTest extends MyCmeAppTest {
	@Test
	public void certificatePagesAreRendered() throws Exception {
		launch();
		signIn();
		tap(MYCME + "certificate/2001");
		// The page images are added after the certificate view, so they are looked for inside it
		// afterwards.
		View certificate = all(activity.getWindow().getDecorView(), MyCmeCertificateView.class, new ArrayList<>()).get(0);
		List<ImageView> pages = all(certificate, ImageView.class, new ArrayList<>());
		// Up to ten extra settles for the pages to appear; if none do, the size assertion below
		// fails.
		for (int i = 0; i < 10 && pages.isEmpty(); i++) {
			Screen.settle(activity);
			pages = all(certificate, ImageView.class, new ArrayList<>());
		}
		assertEquals(2, pages.size());
		Bitmap page = ((BitmapDrawable) pages.get(1).getDrawable()).getBitmap();
		assertEquals(612, page.getWidth());
		assertEquals(792, page.getHeight());
		assertTrue(pages.get(1).isShown());
	}

	@Test
	public void courseWithoutCertificateShowsTheErrorTemplate() throws Exception {
		launch();
		signIn();
		String screen = tap(MYCME + "certificate/2002");
		assertTrue(screen, screen.contains("html: No certificate is available for this course yet."));
	}

	@Test
	public void emailFailsOfflineThenSucceeds() throws Exception {
		listen("email_certificate.submit", "email_certificate.success", "email_certificate.error");
		launch();
		signIn();
		tap(MYCME + "certificate/2001");
		// Offline is reset in finally so a failing tap cannot leave the stub server offline for
		// later tests.
		StubServer.setOffline(true);
		String screen;
		try {
			screen = tap("tropo://module/#EmailCertificate");
		} finally {
			StubServer.setOffline(false);
		}
		assertTrue(screen, screen.contains("text: The certificate could not be sent to jane@example.com."));
		// Back closes the failure screen so the second send starts again from the certificate.
		back();
		screen = tap("tropo://module/#EmailCertificate");
		assertTrue(screen, screen.contains("text: The certificate was sent to jane@example.com."));
		// Each attempt posts submit first, then error or success.
		assertEquals("[email_certificate.submit{}, email_certificate.error{\"error_message\":\"The certificate could not be sent. Please try again.\"}, "
				+ "email_certificate.submit{}, email_certificate.success{}]", heard.toString());
	}

	@Test
	public void courseMissingFromTheExamHistoryShowsNoEarlierCertificate() throws Exception {
		launch();
		signIn();
		tap(MYCME + "certificate/2001");
		back();
		String screen = tap(MYCME + "certificate/2003");
		// Course 2003 leads to the server error page, not the no-certificate template.
		assertTrue(screen, screen.contains("html: The server did not answer Status 599"));
	}

	/**
	 * Adds v before its children, so results come in depth-first pre-order; for a view that is no
	 * ViewGroup the loop ends at once. The caller's list is filled and returned, so every level of
	 * the recursion shares one list.
	 */
	private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}
}
