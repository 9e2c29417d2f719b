/*
 * Whether the intent has a WebUrl extra decides what the activity does: with it, it acts as a
 * browser page; without it, it handles a notification tap. The browser path parses the JSON,
 * builds ScreenLayout, wires the five buttons and the download listener, and may schedule one
 * delayed click report. The two static flags are shared by the whole process, not kept per page.
 */
package com.tordenix.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app browser that a category-1 ad opens (extra "WebUrl", the JSON that
 * ScreenAdManager.onAdClicked builds), and the target of the download notification (NOTID or
 * HideNOTID).
 */
public class TordenixAdActivity extends Activity implements CloseListener {
	static Logger log = new Logger(TordenixAdActivity.class.getSimpleName());

	/**
	 * Nothing in this class clears these flags; once postClicked is true, BrowserPostClickTask
	 * returns early for every later page.
	 */
	public static boolean postClicked = false;
	public static boolean closeViewFlag = false;

	ScreenLayout layout;
	JSONObject json;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String webUrl = intent.getStringExtra("WebUrl");
		if (webUrl == null) {
			// a tap on a download's notification
			String id = intent.getStringExtra("NOTID");
			if (id == null) {
				id = intent.getStringExtra("HideNOTID");
			}
			// isInteger guards parseInt, so an absent or non-numeric id finishes the activity
			// without touching any download.
			ApkDownloader downloader = ScreenAdManager.isInteger(id) ? DownloadRegistry
					.getInstance().findByNotificationId(Integer.parseInt(id)) : null;
			if (downloader != null) {
				downloader.start(new DownloadDao(this), Integer.parseInt(id));
			}
			finish();
			return;
		}
		try {
			json = new JSONObject(webUrl);
		} catch (JSONException e) {
			log.debug("Json Error:" + e.toString());
			finish();
			return;
		}
		layout = new ScreenLayout(this, json.optString("Url"));
		layout.setListener(this);
		BrowserClickListener clickListener = new BrowserClickListener(this);
		// Ids 1 to 5 are the cases that BrowserClickListener switches on.
		for (int id = 1; id <= 5; id++) {
			layout.buttonBar.findViewById(id).setOnClickListener(clickListener);
		}
		layout.webPanel.webView.setDownloadListener(new BrowserDownloadListener(this));
		setContentView(layout);

		if (json.optInt("IsPost") == 1) {
			// PostTime is in seconds, so 3 gives a 3000 ms delay; the long literal does the
			// multiplication in long.
			handler.postDelayed(new BrowserPostClickTask(this),
					json.optInt("PostTime") * 1000L);
		}
	}

	@Override
	public void onRequestClose() {
		// Set before finish so that a BrowserPostClickTask still waiting on the handler sees it
		// and returns without reporting.
		closeViewFlag = true;
		finish();
	}
}
