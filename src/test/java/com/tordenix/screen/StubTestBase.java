package com.tordenix.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordenix.stub.AdServerStub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the ad server's stand-in, points the proxy at it and gives the device a network and free
 * storage, as a device would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
	AdServerStub server;
	Activity activity;
	final List<Message> results = new ArrayList<Message>();

	@Before
	public void startStub() throws Exception {
		server = new AdServerStub(new File("stubs"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.start());
		// The device reports a connected Wi-Fi network.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// 1 << 20 blocks each of total, free and available space, so a free-space check passes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStub() {
		server.stop();
		// This releases every stall() so its handler thread can end before the servers stop.
		testEnded.countDown();
		if (unsteady != null) {
			unsteady.stop(0);
		}
	}

	HttpServer unsteady;
	final CountDownLatch testEnded = new CountDownLatch(1);
	/** The Range header of each request that the unsteady server got, in turn. */
	final List<String> ranges = new ArrayList<String>();

	/**
	 * Starts a server on 127.0.0.1 that answers its nth request with the nth answer, and the later
	 * ones with the last answer, and returns its port.
	 */
	int serveUnsteadily(HttpHandler... answers) throws IOException {
		// Port 0 takes any free port.
		unsteady = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		unsteady.createContext("/", exchange -> {
			int n;
			// Handlers run on several threads at once, so counting and recording happen together
			// under the lock; n starts at 1.
			synchronized (ranges) {
				ranges.add(exchange.getRequestHeaders().getFirst("Range"));
				n = ranges.size();
			}
			// Requests after the last answer get the last answer again.
			answers[Math.min(n, answers.length) - 1].handle(exchange);
			exchange.close();
		});
		// A cached pool lets a later request be served while an earlier handler is stalled.
		unsteady.setExecutor(Executors.newCachedThreadPool());
		unsteady.start();
		return unsteady.getAddress().getPort();
	}

	/**
	 * Answers with the status and the length of data's bytes from 'from' on, but sends only those
	 * up to 'to'.
	 */
	void answer(HttpExchange exchange, int status, byte[] data, int from, int to) throws IOException {
		// The declared length is data.length - from, but only to - from bytes are sent, so the
		// client sees the body end early when to < data.length.
		exchange.sendResponseHeaders(status, data.length - from);
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, to - from);
		out.flush();
	}

	/** Holds the answer until the test ends. */
	void stall() {
		try {
			testEnded.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Creates the ad view as a host app does and loads the ad. */
	InterstitialAdView load(String appCode) {
		results.clear();
		InterstitialAdView view = new InterstitialAdView(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept, because the looper recycles the message after it has been
				// handled.
				results.add(Message.obtain(msg));
			}
		}, appCode, false);
		view.loadAd(false);
		return view;
	}

	/** Loads the ad until the first result code. */
	InterstitialAdView loaded(String appCode) {
		InterstitialAdView view = load(appCode);
		waitFor(() -> !results.isEmpty());
		return view;
	}

	String reason() {
		return results.get(0).getData().getString("data");
	}

	void waitFor(BooleanSupplier condition) {
		boolean met = condition.getAsBoolean();
		// There are at most 400 rounds of 25 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 400 && !met; i++) {
			// This runs main-looper tasks that are due, so callbacks posted from other threads can
			// run.
			idle(0);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The bodies of the reports that the stand-in received at that path. */
	List<String> reports(String path) {
		List<String> bodies = new ArrayList<String>();
		for (AdServerStub.Report report : server.reports()) {
			if (report.url.endsWith(path)) {
				bodies.add(report.body);
			}
		}
		return bodies;
	}

	void tap(View view) {
		// Main-looper tasks due within the next 100 ms run before the touch.
		idle(100);
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}
}
