package com.tordenix.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tordenix.screen.InterstitialAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's Activity: loads one interstitial ad, shows it when it is ready (code 4) and hides
 * it when its close button is tapped (code 7).
 */
public class ExampleHost extends Activity {
	public static final String APP_CODE = "APP-PIC";

	public final List<Integer> codes = new ArrayList<Integer>();
	public InterstitialAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler runs on the main looper, so show and hide are called on the UI thread. codes
		// keeps every code in arrival order, so the runner can poll it.
		adView = new InterstitialAdView(this, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("ExampleHost", "code " + msg.what + " " + msg.getData().getString("data", ""));
				codes.add(msg.what);
				if (msg.what == 4) {
					adView.show();
				} else if (msg.what == 7) {
					adView.hide();
				}
			}
		}, APP_CODE, false);
		// The outcome arrives later on the handler. show is called only once code 4 comes in.
		adView.loadAd(false);
	}
}
