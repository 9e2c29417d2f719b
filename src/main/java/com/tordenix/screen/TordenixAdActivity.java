package com.tordenix.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.DownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app browser that a category-1 ad opens (extra "WebUrl", the JSON that
 * ScreenAdManager.onAdClicked builds), and the target of the download notification (NOTID or
 * HideNOTID).
 */
public class TordenixAdActivity extends Activity implements CloseListener2,
		View.OnClickListener, DownloadListener, Runnable {
	static Logger log = new Logger(TordenixAdActivity.class.getSimpleName());

	public static boolean postClicked = false;
	public static boolean closeViewFlag = false;

	ScreenLayout layout;
	private JSONObject json;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String webUrl = intent.getStringExtra("WebUrl");
		if (webUrl == null) {
			String id = intent.getStringExtra("NOTID");
			if (id == null) {
				id = intent.getStringExtra("HideNOTID");
			}
			ApkDownloader downloader = ScreenAdManager.isInteger(id) ? AdManager2
					.getInstance().findByNotificationId(Integer.parseInt(id)) : null;
			if (downloader != null) {
				downloader.start2(new DownloadDao(this), Integer.parseInt(id));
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
		for (int id = 1; id <= 5; id++) {
			layout.buttonBar.findViewById(id).setOnClickListener(this);
		}
		layout.webPanel.webView.setDownloadListener(this);
		setContentView(layout);

		if (json.optInt("IsPost") == 1) {
			handler.postDelayed(this, json.optInt("PostTime") * 1000L);
		}
	}

	@Override
	public void onClick(View v) {
		WebPanel panel = layout.webPanel;
		switch (v.getId()) {
		case 1:
			panel.goBack();
			break;
		case 2:
			panel.goForward();
			break;
		case 3:
			panel.reload();
			break;
		case 4:
			String url = panel.webView.getUrl();
			if (url != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			break;
		case 5:
			panel.release();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestClose() {
		closeViewFlag = true;
		finish();
	}

	/**
	 * The delayed click report: sent once, while the page is still open.
	 */
	@Override
	public void run() {
		if (postClicked || closeViewFlag || isFinishing()) {
			return;
		}
		postClicked = true;
		TokenGenerator encoder = TokenGenerator.getInstance();
		long delay = System.currentTimeMillis() / 1000
				- encoder.getTimestamp();
		String token = encoder.generateToken(delay);

		new AdManager().reportClick(new AdConfig(this).buildClickParams(
				json.optString("Code"), json.optString("AdTID"),
				json.optString("ClickTime"), json.optString("ClickPI"), delay,
				token));
	}

	/**
	 * A link that the page downloads goes to an ApkDownloader.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		ApkDownloader downloader = new ApkDownloader();
		downloader.init(this, url.substring(url.lastIndexOf('/') + 1),
				json.optInt("Type"), url, true, true, false);
		if (downloader.status == 3) {
			return;
		}
		AdManager2.reportUrl = url;
		AdManager2.getInstance().add(downloader);
		downloader.start2(new DownloadDao(this), 0);
	}
}
