package com.tordenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordenix.screen.TordenixAdActivity;
import com.tordenix.stub.AdServerStub;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs ExampleHost under Robolectric against the ad server's stand-in: the ad shows, the ad is
 * tapped, the close button is tapped. Prints the codes, the stand-in's reports and the activity
 * that the tap started. Run it with: mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		AdServerStub server = new AdServerStub(new File("stubs"));
		int port = server.start();
		// Routes the ad view's plain HTTP requests through the stub, which answers from the files
		// under stubs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Context context = RuntimeEnvironment.getApplication();
		// Without an active connected network, the load ends with code 2 (see offlineGivesTwo).
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Lets StatFs report free space on the external storage directory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);

		ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
		// Waits up to 200 × 50 ms = 10 s. The reply and the creative load on other threads, and
		// idle runs the messages they post back.
		for (int i = 0; i < 200 && !host.codes.contains(4); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// the close button and the show report come after the ad's delays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// 7 is the id that AdSlot gives every creative view, whatever its kind.
		View ad = host.findViewById(7);
		ad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				ad.getWidth() / 2f, ad.getHeight() / 2f, 0));
		// This is null if the tap started no activity, and the print below would then throw.
		Intent started = shadowOf(host).getNextStartedActivity();
		System.out.println("started: " + started.getComponent().getClassName() + " "
				+ started.getStringExtra("WebUrl"));
		// Android opens the in-app browser, which sends the click report after PostTime seconds.
		Robolectric.buildActivity(TordenixAdActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// 6 is the close button, which is visible only after the close delay run above.
		host.findViewById(6).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the report threads time to reach the stub before its reports are read.
		Thread.sleep(1000);

		System.out.println("codes: " + host.codes);
		for (AdServerStub.Report report : server.reports()) {
			System.out.println("report: " + report);
		}
		server.stop();
	}
}
