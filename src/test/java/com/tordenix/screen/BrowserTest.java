/*
 * Opens TordenixAdActivity with a WebUrl JSON and checks the button bar and the delayed click
 * report. The static flags and the click address are reset before each test, because
 * TordenixAdActivity keeps them for the whole process and an earlier test would otherwise suppress
 * or redirect the report.
 */
package com.tordenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends StubTestBase {

	static final String PAGE = "http://media.stub/page.html";

	@Before
	public void setUpClick() {
		// as ScreenAdManager.onAdClicked and the parsed configuration leave them
		TordenixAdActivity.postClicked = false;
		TordenixAdActivity.closeViewFlag = false;
		AdConfig.clickUrl = "http://report.stub/tc.php";
	}

	/**
	 * Only IsPost varies; PostTime 3 means a report, when posted, is due 3 s after the page opens.
	 */
	static Intent browserIntent(int isPost) {
		Intent intent = new Intent().putExtra("WebUrl", "{\"Code\":\"APP-PIC\",\"IsPost\":" + isPost
				+ ",\"Url\":\"" + PAGE + "\",\"AdTID\":\"101\",\"ClickTime\":2,\"ClickPI\":\"5.0_6.0\","
				+ "\"PostTime\":3,\"Type\":2}");
		return intent;
	}

	static TordenixAdActivity open(Intent intent) {
		return Robolectric.buildActivity(TordenixAdActivity.class, intent).setup().get();
	}

	@Test
	public void buttonsDriveTheWebView() {
		TordenixAdActivity browser = open(browserIntent(0));
		WebView webView = browser.layout.webPanel.webView;
		ShadowWebView page = shadowOf(webView);
		assertEquals(PAGE, page.getLastLoadedUrl());
		for (int id = 1; id <= 5; id++) {
			assertNotNull(browser.findViewById(id).getBackground());
		}

		// the engine's history after a link on the page
		page.pushEntryToHistory(PAGE);
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://media.stub/ad.png");
		page.pushEntryToHistory("http://media.stub/ad.png");
		// Each of the first three buttons maps to one WebView call, so each call is counted
		// exactly once.
		browser.findViewById(1).performClick();
		browser.findViewById(2).performClick();
		browser.findViewById(3).performClick();
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(1, page.getGoForwardInvocations());
		assertEquals(1, page.getReloadInvocations());

		// Button 4 opens the page's current URL, which is the history entry pushed last.
		browser.findViewById(4).performClick();
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://media.stub/ad.png", view.getDataString());

		// Close finishes the activity through onRequestClose, which also sets closeViewFlag.
		browser.findViewById(5).performClick();
		assertTrue(browser.isFinishing());
		assertTrue(TordenixAdActivity.closeViewFlag);
	}

	@Test
	public void clickIsReportedOnceAfterPostTime() throws Exception {
		open(browserIntent(1));
		// Nothing is sent at 2 s; the sleep gives a report sent off the test thread time to
		// arrive, if one had been started.
		idle(2000);
		Thread.sleep(300);
		assertTrue(reports("tc.php").isEmpty());
		idle(1000);
		waitFor(() -> !reports("tc.php").isEmpty());
		assertTrue(reports("tc.php").get(0).startsWith(
				"Code=APP-PIC&AdTID=101&ClickTime=2&ClickPI=5.0_6.0&Time="));

		// a second page of the same click sends none
		open(browserIntent(1));
		idle(3000);
		Thread.sleep(300);
		assertEquals(1, reports("tc.php").size());
	}

	@Test
	public void noClickReportWhenClosedBeforeOrNotPosted() throws Exception {
		// Closing before PostTime sets closeViewFlag, so the first page's task sends nothing; the
		// second page has IsPost 0 and schedules no task.
		open(browserIntent(1)).findViewById(5).performClick();
		open(browserIntent(0));
		idle(3000);
		Thread.sleep(300);
		assertEquals(Arrays.asList(), reports("tc.php"));
	}
}
