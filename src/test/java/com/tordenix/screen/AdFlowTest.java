/*
 * Runs InterstitialAdView end to end on replies chosen by app code. Each test checks the result
 * codes sent to the host handler (4 ready, 7 closed, 2 offline, 6 failed), the views found by id
 * (7 for the creative, 6 for the close button), their visibility, and the report bodies sent to
 * each address. After loaded the tests read the first result at once; after load they wait for one
 * themselves.
 */
package com.tordenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

public class AdFlowTest extends StubTestBase {

	@Test
	public void pictureAdShowsThenClosesAndHides() {
		InterstitialAdView view = loaded("APP-PIC");
		assertEquals(4, results.get(0).what);
		// Fill=1 is the fill report for a filled request; the failure cases below expect Fill=2.
		waitFor(() -> reports("stat.php").contains("Code=APP-PIC&Fill=1"));

		view.show();
		ImageView ad = (ImageView) activity.findViewById(7);
		View close = activity.findViewById(6);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getDrawable());
		assertEquals(View.VISIBLE, view.loader.adData.getContainerView().getVisibility());
		// Right after show the close button is still hidden and no show report has gone out; both
		// come later.
		assertEquals(View.GONE, close.getVisibility());
		assertTrue(reports("count.php").isEmpty());

		// the show report after the pause (1 s), the close button after the delay (2 s)
		idle(1000);
		waitFor(() -> reports("count.php").size() == 1);
		// 101 is the ad id of the APP-PIC reply, as the browser JSON in a later test also shows.
		assertTrue(reports("count.php").get(0).startsWith("Code=APP-PIC&AdTID=101&Time="));
		assertEquals(View.GONE, close.getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, close.getVisibility());

		// The tap only sends 7 to the host; hiding is left to the host, so the test calls hide
		// itself, as ExampleHost does.
		close.performClick();
		idle(0);
		assertEquals(7, results.get(1).what);
		view.hide();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void gifAdShows() {
		loaded("APP-GIF").show();
		assertEquals(4, results.get(0).what);
		GifView ad = (GifView) activity.findViewById(7);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertNotNull(ad.getDrawable());
	}

	@Test
	public void webPageAdShowsOnceThePageLoads() {
		// load returns before any result, so the test can drive the page's client by hand.
		InterstitialAdView view = load("APP-WEB");
		AdSlot slot = view.loader.adData;
		waitFor(() -> slot.webView != null && shadowOf(slot.webView).getLastLoadedUrl() != null);
		assertEquals("http://media.stub/page.html", shadowOf(slot.webView).getLastLoadedUrl());
		idle(0);
		// No result yet: a web-page ad sends 4 only after the page finishes loading.
		assertTrue(results.isEmpty());

		// the engine reports the load to the page's client
		shadowOf(slot.webView).getWebViewClient().onPageFinished(slot.webView, slot.url);
		waitFor(() -> !results.isEmpty());
		assertEquals(4, results.get(0).what);
		view.show();
		assertEquals(View.VISIBLE, activity.findViewById(7).getVisibility());
	}

	@Test
	public void laterLoadsOnTheSameViewShowTheirCreativeInTheFirstOnesPlace() throws Exception {
		// Several loads on one InterstitialAdView: a creative of the same kind reuses its view
		// object, and one of another kind is swapped into the old view's index in the container by
		// AdSlot.init.
		InterstitialAdView view = loaded("APP-PIC");
		view.show();
		View picture = activity.findViewById(7);
		ViewGroup container = (ViewGroup) picture.getParent();
		int index = container.indexOfChild(picture);
		view.hide();
		AdSlot slot = view.loader.adData;

		results.clear();
		view.loadAd(false);
		waitFor(() -> !results.isEmpty());
		view.show();
		// Same kind again: init keeps the ImageView it made the first time, so the view with id 7
		// is the same object.
		assertSame(picture, activity.findViewById(7));
		assertEquals(View.VISIBLE, picture.getVisibility());
		view.hide();

		// another kind: the next request reads the manager's app code
		view.loader.appCode = "APP-GIF";
		results.clear();
		view.loadAd(false);
		waitFor(() -> !results.isEmpty());
		assertEquals(4, results.get(0).what);
		view.show();
		// The GIF view now sits at the picture's old index, and the picture has no parent.
		assertSame(slot.animView, container.getChildAt(index));
		assertSame(slot.animView, activity.findViewById(7));
		assertNull(picture.getParent());
		assertEquals(View.VISIBLE, slot.animView.getVisibility());
		assertSame(container, slot.getContainerView().getParent());
		assertEquals(View.VISIBLE, slot.getContainerView().getVisibility());
		// The close button appears after the same 2 s and lines up with the creative's top-left
		// corner.
		idle(2000);
		View close = activity.findViewById(6);
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(slot.animView.getLeft(), close.getLeft());
		assertEquals(slot.animView.getTop(), close.getTop());
		tap(slot.animView);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://media.stub/ad.gif", new JSONObject(intent.getStringExtra("WebUrl")).getString("Url"));
		view.hide();

		// the tap brought the click overlay to the front
		index = container.indexOfChild(slot.animView);
		view.loader.appCode = "APP-WEB";
		view.loadAd(false);
		waitFor(() -> slot.webView != null && shadowOf(slot.webView).getLastLoadedUrl() != null);
		assertSame(slot.webView, container.getChildAt(index));
		assertSame(slot.webView, activity.findViewById(7));
	}

	@Test
	public void tapOnCategoryOneOpensTheInAppBrowser() throws Exception {
		// A category-1 tap starts TordenixAdActivity and passes the ad's fields as JSON in the
		// WebUrl extra.
		loaded("APP-PIC").show();
		tap(activity.findViewById(7));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TordenixAdActivity.class.getName(), intent.getComponent().getClassName());
		JSONObject json = new JSONObject(intent.getStringExtra("WebUrl"));
		assertEquals("APP-PIC", json.getString("Code"));
		assertEquals(1, json.getInt("IsPost"));
		assertEquals("http://media.stub/ad.png", json.getString("Url"));
		assertEquals("101", json.getString("AdTID"));
		assertEquals(3, json.getInt("PostTime"));
		assertEquals(2, json.getInt("Type"));
	}

	@Test
	public void tapOnAnotherCategorySendsShowAndClickReports() {
		// A category-2 tap leads to exactly one show report and one click report.
		loaded("APP-CAT2").show();
		tap(activity.findViewById(7));
		waitFor(() -> reports("count.php").size() == 1 && reports("click.php").size() == 1);
		assertTrue(reports("count.php").get(0).startsWith("Code=APP-CAT2&AdTID=104&Time="));
		// ClickTime is 0, ClickPI is the tap's x_y as decimals, Time is whole seconds, and Token
		// is 32 lower-case hex digits.
		assertTrue(reports("click.php").get(0).matches("Code=APP-CAT2&AdTID=104&ClickTime=0&ClickPI=[0-9.]+_[0-9.]+&Time=\\d+&Token=[0-9a-f]{32}"));
	}

	@Test
	public void offlineGivesTwo() {
		// With no active network the result is 2 and the ad view stays hidden.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		InterstitialAdView view = loaded("APP-PIC");
		assertEquals(2, results.get(0).what);
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void noAdBadReplyAndFailedCreativeGiveSix() throws Exception {
		// Three replies end in the same code 6, each with its own reason text; the last one also
		// sends a Fill=2 report.
		loaded("APP-UNLISTED");
		assertEquals(6, results.get(0).what);
		assertEquals("无广告匹配", reason());

		loaded("APP-BAD");
		assertEquals(6, results.get(0).what);
		assertEquals("加载广告失败！！！", reason());

		loaded("APP-BROKEN");
		assertEquals(6, results.get(0).what);
		assertEquals("加载广告失败", reason());
		waitFor(() -> reports("stat.php").contains("Code=APP-BROKEN&Fill=2"));

		// an ad server that stops in the middle of its reply
		System.setProperty("http.proxyPort", "" + serveUnsteadily(exchange -> {
			answer(exchange, 200, "{TORDENIX}".getBytes(), 0, 4);
			stall();
		}));
		// A reply that stops partway through also ends in 6, with yet another reason text, rather
		// than leaving the load waiting.
		loaded("APP-PIC");
		assertEquals(6, results.get(0).what);
		assertEquals("加载广告失败！", reason());
	}

	@Test
	public void webPageThatDoesNotFinishInTimeGivesSix() throws Exception {
		int timeout = AdSlot.defaultTimeout;
		// Cut to 200 ms so the timeout fires long before the page is finished by hand; the finally
		// block restores it so other tests keep 5000.
		AdSlot.defaultTimeout = 200;
		try {
			InterstitialAdView view = load("APP-WEB");
			AdSlot slot = view.loader.adData;
			waitFor(() -> slot.state == 1);
			// the timeout is checked on the UI thread, which the page's WebView belongs to
			Thread.sleep(600);
			// Still 1 (loading) after 600 ms, because the timeout's outcome waits for the UI
			// thread to run.
			assertEquals(1, slot.state);
			waitFor(() -> !results.isEmpty());
		} finally {
			AdSlot.defaultTimeout = timeout;
		}
		assertEquals(6, results.get(0).what);
		// A timed-out page counts as an unfilled request: Fill=2.
		waitFor(() -> reports("stat.php").contains("Code=APP-WEB&Fill=2"));
	}
}
