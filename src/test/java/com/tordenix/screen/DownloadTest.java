package com.tordenix.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadTest extends StubTestBase {

	static final String APK = "http://media.stub/app.apk";

	byte[] served;
	File target;

	@Before
	public void setUpDownloads() throws Exception {
		// as the parsed configuration leaves them
		AdConfig.downTypeUrl = "http://report.stub/download.php";
		AdConfig.downTypeEnabled = true;
		served = Files.readAllBytes(new File("stubs/app.apk").toPath());
		// The path the download must write to, under the external storage that StubTestBase
		// registers as having free space.
		target = new File(Environment.getExternalStorageDirectory(), "DownloadAdTordenix/app.apk");
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	TordenixAdActivity browser;

	/** The in-app browser's page downloads the link. */
	void download(String url) {
		browser = BrowserTest.open(BrowserTest.browserIntent(0));
		DownloadListener listener = shadowOf(browser.layout.webPanel.webView).getDownloadListener();
		// The MIME argument is the APK type and the length is 0 on every call, so the refusal of
		// page.html rests on its link alone.
		listener.onDownloadStart(url, "", "", "application/vnd.android.package-archive", 0);
	}

	Intent awaitInstall() {
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda hand the intent out; waitFor fails after 400 polls
		// of 25 ms, about 10 s.
		waitFor(() -> (install[0] = shadowOf(browser).getNextStartedActivity()) != null);
		return install[0];
	}

	@Test
	public void downloadFromTheBrowserEndsInAnInstall() throws Exception {
		download(APK);
		Notification progress = notifications().getNotification(2);
		assertEquals("app.apk开始下载", progress.tickerText);

		Intent install = awaitInstall();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(target), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
		DownloadRecord record = new DownloadDao(context()).findByFileName("app.apk");
		// Status 4 with downloadedSize equal to served.length is what the record holds once the
		// file is complete.
		assertEquals(4L, record.status);
		assertEquals(served.length, record.downloadedSize);
		waitFor(() -> notifications().size() == 0);
		// Two reports that differ only in State, both carrying Type=2 and the URL-encoded link.
		waitFor(() -> reports("download.php").size() == 2);
		assertTrue(reports("download.php").containsAll(Arrays.asList(
				"Url=http%3A%2F%2Fmedia.stub%2Fapp.apk&Type=2&State=1",
				"Url=http%3A%2F%2Fmedia.stub%2Fapp.apk&Type=2&State=3")));

		// a tap on the download's notification installs the complete file again
		Intent tap = shadowOf(progress.contentIntent).getSavedIntent();
		TordenixAdActivity fromNotification = BrowserTest.open(tap);
		// The activity opened from the notification finishes itself and starts the install of the
		// file already on disk.
		assertTrue(fromNotification.isFinishing());
		assertEquals(Uri.fromFile(target), shadowOf(fromNotification).getNextStartedActivity().getData());
	}

	/** The app's download as an earlier run leaves it, with its first bytes on disk. */
	void started(int bytes) throws Exception {
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), Arrays.copyOf(served, bytes));
		DownloadRecord record = new DownloadRecord();
		record.fileName = "app.apk";
		record.url = APK;
		record.adType = 2;
		record.status = 1;
		record.fileSize = served.length;
		record.downloadedSize = bytes;
		// savePath keeps a trailing slash, the same form the registry test stores.
		record.savePath = target.getParent() + "/";
		new DownloadDao(context()).insert(record);
	}

	@Test
	public void partialFileIsFinishedWithARangeRequest() throws Exception {
		started(200);
		download(APK);
		awaitInstall();
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void transferThatEndsEarlyOrStallsIsResumedAndAWholeAnswerIsWrittenFromTheStart() throws Exception {
		// With a record of 0 bytes, the first request already asks for "bytes=0-" and no size
		// query comes first, as the three ranges asserted below show.
		started(0);
		// The first answer declares all served.length bytes but sends 100 and closes, an early
		// end; the third and later answers send the whole file with 200, though asked for
		// "bytes=200-".
		download("http://127.0.0.1:" + serveUnsteadily(
				exchange -> answer(exchange, 206, served, 0, 100),
				exchange -> {
					// Declares served.length - 100 bytes but sends only 100, then holds the
					// connection, so the client's read times out instead of ending early.
					answer(exchange, 206, served, 100, 200);
					stall();
				},
				exchange -> answer(exchange, 200, served, 0, served.length)) + "/app.apk");
		// a retry follows 3 s after the early end, and another one 3 s after the read times out (5 s)
		waitFor(() -> ranges.size() == 2);
		// Lets the 5 s read time-out run down before awaitInstall's own polling budget starts.
		Thread.sleep(5000);
		awaitInstall();
		assertEquals(Arrays.asList("bytes=0-", "bytes=100-", "bytes=200-"), ranges);
		// The last reply is a whole 200 answer, so the file equals served only if that answer was
		// written from offset 0 rather than appended at 200.
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void sizeQueryThatStallsLetsTheDownloadGoOn() throws Exception {
		// Without a record, the first request is a size query with no Range header; it stalls, yet
		// the download goes on with "bytes=0-", which gets all bytes as 206.
		download("http://127.0.0.1:" + serveUnsteadily(
				exchange -> stall(),
				exchange -> answer(exchange, 206, served, 0, served.length)) + "/app.apk");
		awaitInstall();
		assertEquals(Arrays.asList(null, "bytes=0-"), ranges);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void linkToAFileThatIsNoApkIsRefused() {
		download("http://media.stub/page.html");
		assertEquals(0, notifications().size());
		// No notification and no record show that the refusal comes before any download state is
		// written.
		assertNull(new DownloadDao(context()).findByFileName("page.html"));
	}

	@Test
	public void storeKeepsWhatTheDownloadWrites() {
		DownloadDao dao = new DownloadDao(context());
		assertNull(dao.findByFileName("a.apk"));
		DownloadRecord record = new DownloadRecord();
		record.fileName = "a.apk";
		record.url = APK;
		record.appName = "A";
		record.adType = 2;
		record.status = 1;
		dao.insert(record);

		// The record is inserted first, and the singleton registry then updates it by file name,
		// so the lookup shows inserted and updated fields together.
		DownloadRegistry registry = DownloadRegistry.getInstance();
		registry.saveTotalBytes("a.apk", 552);
		registry.saveSavePath("a.apk", "/sdcard/d/");
		registry.saveDownloadedBytes("a.apk", 200);
		registry.saveStatus("a.apk", 4);
		DownloadRecord found = dao.findByFileName("a.apk");
		assertEquals(APK, found.url);
		assertEquals("A", found.appName);
		assertEquals(2, found.adType);
		assertEquals(4L, found.status);
		assertEquals(552, found.fileSize);
		assertEquals(200, found.downloadedSize);
		assertEquals("/sdcard/d/", found.savePath);
	}
}
