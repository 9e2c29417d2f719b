/*
 * Loads an interstitial ad into a given RelativeLayout and reports each outcome to the caller's
 * handler as a Message code. showAd checks the network, starts a timeout and spinner, and sends
 * the request; ScreenAdResponseHandler parses the reply into the shared AdSlot and starts loading
 * it. The slot posts back through handler to onResourceLoaded, which builds the views and sends
 * result 4. showAdView then schedules the close button and the show report, taps go to
 * onAdClicked, and release cancels the timers and hides the views. Parsed settings are kept in
 * static AdConfig fields shared by every instance.
 */
package com.tordenix.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenAdManager {
	/**
	 * Shared with the task and listener classes, which log through this field.
	 */
	static Logger log = new Logger(ScreenAdManager.class.getSimpleName());

	private static int windowFlags = 393216;
	private static int windowFlagsAlt = 458752;

	// defaults
	private final int retryLimit = 6;
	private final int placeholderId = 7;
	private static int networkTimeoutMs = 10000;

	// Properties
	private int initialFlags = 0;
	private int fallbackFlags = 0;

	/**
	 * Static, so each new manager replaces the code used by every request and report built
	 * afterwards.
	 */
	public static String appCode;

	/**
	 * Passed to adData.init so that resource-load results come back on the thread that built this
	 * manager.
	 */
	public Handler handler = new ScreenAdHandler(this);
	private ScreenAdTimeoutTask networkTimeoutTask;
	private Handler timeoutHandler;
	private ScreenAdShowButtonTask showButtonTask;
	private Handler showButtonHandler;
	private ScreenAdResetTask resetClickTask;
	private Handler resetClickHandler;
	private ScreenAdPutShowTask putShowTask;
	private Handler putShowHandler;
	public Handler resultHandler;

	/**
	 * One slot is reused: every ad item that parses calls init on it.
	 */
	AdSlot adData;
	AdRequester adRequester;
	AdConfig adConfig;
	AdManager adReporter;

	private boolean skipLoading = false;

	public OverlayView adImageView;
	private ProgressBar loadingBar;

	private Context context;
	private RelativeLayout container;
	private boolean visible = false;

	public static int totalLoadCount = 0;
	public static int totalShowCount = 0;

	public int loadStatus = 0;

	private boolean adLoaded = false;
	private boolean adRequested = false;
	private boolean adFailed = false;
	/**
	 * Set by an accepted click and cleared by hideAdImage two seconds later, so repeated taps in
	 * that time are ignored.
	 */
	private boolean clickHandled = false;
	/**
	 * Set by showAdView; the network timeout reports a failure only while this is still false.
	 */
	boolean adShown = false;

	public int adWidth = 300;
	public int adHeight = 250;

	ImageButton closeButton;

	/**
	 * Reset when the close button is scheduled, so click times are measured from when the ad
	 * appeared.
	 */
	public long startTime = 0;

	public boolean isDisplayed = false;
	public boolean isFinished = false;

	/**
	 * Each Handler here binds to the calling thread's Looper, so the constructor must run on a
	 * thread that has one; skip turns off the timeout and the spinner.
	 */
	ScreenAdManager(Context c, RelativeLayout layout, Handler rh,
			String code, boolean skip) {
		context = c;
		skipLoading = skip;
		container = layout;
		initialFlags = windowFlagsAlt;
		fallbackFlags = windowFlags;
		resultHandler = rh;
		appCode = code;

		adConfig = new AdConfig(context);
		adRequester = new AdRequester();
		adReporter = new AdManager();

		timeoutHandler = new Handler();
		networkTimeoutTask = new ScreenAdTimeoutTask(this);

		showButtonHandler = new Handler();
		showButtonTask = new ScreenAdShowButtonTask(this);

		resetClickHandler = new Handler();
		resetClickTask = new ScreenAdResetTask(this);

		putShowHandler = new Handler();
		putShowTask = new ScreenAdPutShowTask(this);

		adData = new AdSlot();
	}

	/**
	 * Returns false when there is no connectivity service, no active network or no connection.
	 */
	private boolean isNetworkAvailable(final Context context) {

		final ConnectivityManager connectivityManager = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null)
			return false;

		return info.isConnected();
	}

	public void showAd(boolean push) {
		visible = push;
		// Offline, the container is hidden, result 2 is sent, and no request is made.
		if (!isNetworkAvailable(context)) {
			container.setVisibility(View.GONE);
			notifyResult(2, "");
			return;
		}

		if (!skipLoading) {
			// After 10000 ms the timeout task sends result 6 unless showAdView has run by then.
			timeoutHandler.postDelayed(networkTimeoutTask, networkTimeoutMs);
			createProgressBar();
		}

		requestAd();
	}

	private void requestAd() {
		log.warn("postRequestAdT");
		if (adRequester != null) {
			String url = adRequester.getInterstitialUrl();
			String param = adConfig.buildBaseParams(appCode);

			adRequester.request(url, param);
			adRequester.setListener(new ScreenAdResponseHandler(this));
		}
	}

	/**
	 * The first comma field is the configuration and each later field is an ad item. Split drops
	 * trailing empty fields, so "cfg," has one field and fails. adParsed keeps only the last
	 * item's result: with items bad and good, in that order, the method returns true if the
	 * configuration parsed.
	 */
	final boolean parseAdString(String param) {
		boolean configParsed = true;
		boolean adParsed = true;

		String delims = "[,]";
		String[] strArray = param.split(delims);

		if (strArray.length <= 1) {
			return false;
		}

		for (int j = 0; j < strArray.length; j++) {
			log.warn(strArray[j]);
			if (j == 0) {// headTagCfg
				configParsed = parseAdConfig(strArray[0]);
			} else {
				adParsed = parseAdItem(strArray[j]);
			}
		}

		log.warn("FilterString configParsed=" + configParsed + "adParsed="
				+ adParsed);
		return configParsed && adParsed;
	}

	/**
	 * The configuration needs at least 10 pipe fields; field 7 is not read. URLs and flags go into
	 * static AdConfig fields as they are read, so a configuration rejected at field 4, 5 or 6
	 * still leaves the earlier fields changed.
	 */
	private boolean parseAdConfig(String param) {
		String delims = "[|]";
		String[] strArray = param.split(delims);

		if (strArray.length < 10)
			return false;

		AdConfig.showUrl = strArray[0];
		AdConfig.fillRateUrl = strArray[1];
		AdConfig.clickUrl = strArray[2];

		// Field 3 carries both dimensions, each converted from dp to pixels.
		adWidth = InterstitialAdView.dpToPx(context,
				InterstitialAdView.parseWidth(strArray[3]));
		adHeight = InterstitialAdView.dpToPx(context,
				InterstitialAdView.parseHeight(strArray[3]));

		// A non-integer in field 4, 5 or 6 rejects the whole configuration. A non-integer in field
		// 8 only leaves downTypeEnabled unchanged.
		if (!isInteger(strArray[4]))
			return false;

		AdConfig.fillRateEnabled = Integer.parseInt(strArray[4]) == 1;
		if (!isInteger(strArray[5]))
			return false;

		AdConfig.clickReportEnabled = Integer.parseInt(strArray[5]) == 1;
		if (!isInteger(strArray[6]))
			return false;

		AdConfig.showReportEnabled = Integer.parseInt(strArray[6]) == 1;
		if (isInteger(strArray[8]))
			AdConfig.downTypeEnabled = Integer.parseInt(strArray[8]) == 1;

		AdConfig.downTypeUrl = strArray[9];

		if (strArray.length >= 11) {
			TokenGenerator generator = TokenGenerator.getInstance();
			// Takes 14 characters from index 2, so field 10 must have at least 16 characters or
			// substring throws.
			String seed = strArray[10].substring(2, 16);
			generator.setSeed(seed);
			log.debug("str:" + seed);
		}

		if (strArray.length >= 12 && isInteger(strArray[11])) {
			TokenGenerator generator = TokenGenerator.getInstance();
			int timestamp = Integer.parseInt(strArray[11]);
			// Stores the current time minus field 11 in seconds: at 1000 s with field 11 equal to
			// 40, the stored timestamp is 960.
			generator.setTimestamp(System.currentTimeMillis() / 1000 - timestamp);
		}

		return true;
	}

	/**
	 * An item needs at least 14 pipe fields. Kind and type must each be 1 or 2, and category must
	 * be an integer, or the item is rejected. The other numeric fields keep their defaults when
	 * they are not integers.
	 */
	private boolean parseAdItem(String param) {
		String delims = "[|]";
		String[] strArray = param.split(delims);

		int kind = 0;
		int category = 1;
		int number = 15;
		int type = 0;
		int code = 15;
		int time = 0;
		int option = 0;
		String url = "";
		String pic = "";

		boolean countUrl = false;
		boolean downloadUrl = false;
		boolean bDebug = false;

		log.warn("FilterAdT Length:" + strArray.length);
		if (strArray.length < 14)
			return false;

		url = strArray[0];
		pic = strArray[1];

		if (!isInteger(strArray[2]))
			return false;

		kind = Integer.parseInt(strArray[2]);
		if (kind != 1 && kind != 2)
			return false;

		if (!isInteger(strArray[3]))
			return false;

		category = Integer.parseInt(strArray[3]);

		if (!isInteger(strArray[4]))
			return false;

		type = Integer.parseInt(strArray[4]);
		if (type != 1 && type != 2)
			return false;
		String mobId = strArray[5];
		String publisherId = strArray[6];

		if (isInteger(strArray[7]))
			code = Integer.parseInt(strArray[7]);

		if (isInteger(strArray[8]))
			number = Integer.parseInt(strArray[8]);

		if (isInteger(strArray[9]))
			time = Integer.parseInt(strArray[9]);

		// Fields 7 and 10 both set code, so field 10 wins when both are integers.
		if (isInteger(strArray[10]))
			code = Integer.parseInt(strArray[10]);

		if (isInteger(strArray[11]))
			option = Integer.parseInt(strArray[11]);

		String customProtocols = strArray[12];
		// Fields 12 and 13 are underscore-separated lists; each flag is true when its list
		// contains the configured type code for 1.
		if (customProtocols != null)
			countUrl = containsAdId(customProtocols,
					adConfig.getAdTypeCode(1));

		String backgroundProtocols = strArray[13];
		if (backgroundProtocols != null)
			downloadUrl = containsAdId(backgroundProtocols,
					adConfig.getAdTypeCode(1));

		adData.init(context, appCode, category, mobId, publisherId, kind, type,
				handler, adWidth, adHeight, option, code, number, time, url, pic,
				countUrl, downloadUrl, 0, bDebug);

		return true;
	}

	final void onResourceLoaded() {
		// State 2 means the slot loaded: a fill report with "1" is sent, the views are built and
		// result 4 follows. Any other state sends a fill report with "2" and result 6.
		if (adData.getState() == 2) {
			log.debug("onLoadAdTResource OK");
			adReporter.reportFillRate(adConfig.buildFillParams(appCode, "1"));
			createAdViews();
			notifyResult(4, "");
		} else {
			adReporter.reportFillRate(adConfig.buildFillParams(appCode, "2"));
			notifyResult(6, "加载广告失败");
		}
	}

	public void showAdView() {
		// adCode outside 0 to 9 becomes 3, so adCode 12 shows the close button after 3000 ms.
		adData.adCode = (adData.adCode >= 0 && adData.adCode < 10) ? adData.adCode
				: 3;

		scheduleShowButton(adData.adCode * 1000);
		// pauseTime is in seconds; the show report is sent when this delay ends. Both tasks need
		// createAdViews to have run first.
		schedulePutShow(adData.pauseTime * 1000);

		adShown = true;

		if (loadingBar != null)
			loadingBar.setVisibility(View.GONE);
		adData.getView().setVisibility(View.VISIBLE);
		adData.getContainerView().setVisibility(View.VISIBLE);
	}

	public void scheduleShowButton(long delay) {
		startTime = System.currentTimeMillis();
		showButtonHandler.postDelayed(showButtonTask, delay);
	}

	public void cancelShowButton() {
		showButtonHandler.removeCallbacks(showButtonTask);
	}

	/**
	 * Each call adds a new bar; only the latest one is kept in loadingBar to be hidden later.
	 */
	private void createProgressBar() {
		loadingBar = new ProgressBar(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		container.addView(loadingBar, layoutParams);
	}

	/**
	 * The views are built only once; adData puts a later ad's view in its place. The touch listener
	 * is attached on every call to the view found by adData's id, so that id must be unique within
	 * the container.
	 */
	private void createAdViews() {
		if (adImageView == null) {

			adImageView = new OverlayView(context);
			adImageView.setLayoutMode(1, adWidth, adHeight);
			RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
					adWidth, adHeight);
			imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			imgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			container.addView(adImageView, imgLayoutParams);
			adImageView.setVisibility(View.GONE);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					adWidth, adHeight);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			adData.setPosition(4, adWidth, adHeight);
			container.addView(adData.getView(), layoutParams);
			container.addView(adData.getContainerView(), layoutParams);

			closeButton = new ImageButton(context);
			int setWidthPx = 26;
			int setHeightPx = 26;
			// Converts 26 dp for the screen density: at density 2.0 the button is 52 by 52 pixels.
			int width = dpToPx(context, setWidthPx);
			int height = dpToPx(context, setHeightPx);

			layoutParams = new RelativeLayout.LayoutParams(width, height);
			closeButton.setBackgroundDrawable(createButtonDrawable(context,
					"btn_init1.png", "btn_click1.png", // pressed
					"btn_click1.png", true)); // focused
			// The close button is pinned to the top-left corner of the slot's view, found by that
			// view's id.
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT, adData.getViewId());
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, adData.getViewId());

			// Gives the button id 6, one below placeholderId.
			closeButton.setId(placeholderId - 1);
			container.addView(closeButton, layoutParams);
			closeButton.setOnClickListener(new ScreenAdClickListener(this));
			closeButton.setVisibility(View.GONE);
		}

		View view = container.findViewById(adData.getViewId());

		view.setOnTouchListener(new ScreenAdTouchListener(this));
	}

	public void onAdClicked(String param) {
		if (clickHandled) {
			return;
		}

		clickHandled = true;
		adImageView.bringToFront();
		adImageView.setVisibility(View.VISIBLE);
		resetClickHandler.postDelayed(resetClickTask, 2000);
		// The cast applies to the millisecond difference before dividing, so 4500 ms gives a click
		// time of 4 seconds.
		int clickTime = (int) (System.currentTimeMillis() - startTime) / 1000;
		int PostTime = 0;
		// Category 1 opens the ad's page; any other category sends the slot's show report and then
		// the click report.
		if (adData.getAdCategory() == 1) {
			WebPanel.enabled = true;
			TordenixAdActivity.postClicked = false;
			TordenixAdActivity.closeViewFlag = false;
			boolean postData = true;
			// When clickReportEnabled is off and the ad kind is 2, the browser panel is disabled and
			// the click is not reported.
			if (!AdConfig.clickReportEnabled && adData.adKind == 2) {
				WebPanel.enabled = false;
				postData = false;
			}
			
			// Stays null if building the JSON fails, and the activity then receives a null WebUrl
			// extra.
			String jsonStr = null;
			try {
				JSONObject jsonRequest = new JSONObject();
				jsonRequest.put("Code", appCode);
				jsonRequest.put("IsPost", postData ? 1 : 0);
				jsonRequest.put("Url", adData.url);
				jsonRequest.put("AdTID", adData.publisherId);
				jsonRequest.put("ClickTime", clickTime);
				jsonRequest.put("ClickPI", param);
				jsonRequest.put("PostTime", adData.closeDelay);
				jsonRequest.put("Type", 2);
				jsonStr = jsonRequest.toString();
			} catch (JSONException e) {
				log.debug("Json Error:" + e.toString());
			}
			Drawable oldBtn = loadAssetDrawable(context,
					"btn_goback_press1.png", true);

			// When the back-button asset is missing, the URL opens in the external browser instead
			// of TordenixAdActivity.
			if (oldBtn == null) {
				openUrl(adData.url);
				if (!AdConfig.clickReportEnabled && adData.adKind == 2)
					return;

				TokenGenerator encoder = TokenGenerator.getInstance();
				// Seconds since the stored timestamp; the token is generated from this value and
				// sent with the click report.
				long delay = System.currentTimeMillis() / 1000
						- encoder.getTimestamp();
				String token = encoder.generateToken(delay);

				adReporter.reportClickSecondary(adConfig.buildClickParams(
						appCode, adData.publisherId, clickTime + "", param,
						delay, token));
			} else {
				// This cast requires the manager to have been built with an Activity context.
				Intent intent = new Intent(context, TordenixAdActivity.class);
				intent.putExtra("WebUrl", jsonStr);
				((Activity) context).startActivityForResult(intent, 0);
			}
		} else {
			adData.reportAdShow();
			if (!AdConfig.clickReportEnabled && adData.adKind == 2)
				return;

			TokenGenerator encoder = TokenGenerator.getInstance();
			long delay = System.currentTimeMillis() / 1000
					- encoder.getTimestamp();
			String token = encoder.generateToken(delay);

			adReporter.reportClickSecondary(adConfig.buildClickParams(appCode,
					adData.publisherId, clickTime + "", param, delay, token));
		}
	}

	private void openUrl(String url) {
		if (url == null) {
			Uri uri = Uri.parse("http://www.adsdk.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			return;
		}
		if (url.length() > 7) {
			if (!url.substring(0, 7).equals("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} else {
			Uri uri = Uri.parse("http://www.adsdk.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Run by the reset task two seconds after a click; clearing clickHandled lets the next tap be
	 * accepted.
	 */
	public void hideAdImage() {
		if (adImageView != null) {
			adImageView.setVisibility(View.GONE);
		}
		clickHandled = false;
	}

	private void cancelPutShow() {
		if (putShowHandler != null)
			putShowHandler.removeCallbacks(putShowTask);
	}

	private void schedulePutShow(long delay) {
		if (putShowHandler != null)
			log.warn("postPutShowDelayed:" + delay);
		putShowHandler.postDelayed(putShowTask, delay);
	}

	/**
	 * Splits on underscores, skips pieces that are not integers and returns true on the first
	 * match: "3_x_5" with adType 5 gives true.
	 */
	private boolean containsAdId(String param, int adType) {
		String delims = "[_]";
		String[] strArray = param.split(delims);

		for (int j = 0; j < strArray.length; j++) {
			if (isInteger(strArray[j])) {
				int type = Integer.parseInt(strArray[j]);
				if (adType == type) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Any parse failure, including null, an empty string or a value outside int range, returns
	 * false; a leading sign is accepted.
	 */
	public static boolean isInteger(String val) {
		try {
			Integer.parseInt(val);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * The result is truncated toward zero: 26 dp at density 1.5 gives 39 pixels.
	 */
	public static int dpToPx(Context ctx, float padding_in_px) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (padding_in_px * scale);
	}

	/**
	 * A missing asset falls back to the system delete icon. StateListDrawable uses the first state
	 * set that matches, so the combined states come first and the empty set comes last as the
	 * catch-all.
	 */
	private StateListDrawable createButtonDrawable(Context ctx,
			String normalFn, String pressedFn, String focusedFn, boolean enable) {
		StateListDrawable d = new StateListDrawable();
		Drawable normal, pressed, focused;
		normal = (normalFn == null) ? null : loadAssetDrawable(ctx,
				normalFn, enable);
		if (normal == null)
			normal = ctx.getResources().getDrawable(android.R.drawable.ic_delete);
		pressed = (pressedFn == null) ? null : loadAssetDrawable(ctx,
				pressedFn, enable);
		if (pressed == null)
			pressed = ctx.getResources().getDrawable(android.R.drawable.ic_delete);
		focused = (focusedFn == null) ? null : loadAssetDrawable(ctx,
				focusedFn, enable);
		if (focused == null)
			focused = ctx.getResources().getDrawable(android.R.drawable.ic_delete);

		d.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		d.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		d.addState(new int[] { android.R.attr.state_focused }, focused);
		d.addState(new int[] { android.R.attr.state_pressed }, pressed);
		d.addState(new int[] { android.R.attr.state_enabled }, normal);
		d.addState(new int[] {}, normal);
		return d;
	}

	/**
	 * The useCache flag is not used. An IOException returns null.
	 */
	@SuppressWarnings("deprecation")
	public Drawable loadAssetDrawable(Context context, String fileName,
			boolean useCache) {
		try {
			InputStream s = context.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(s);
			s.close();
			return new BitmapDrawable(bitmap);
		} catch (IOException e) {
			log.debug("Assert" + fileName + "Error");
		}
		return null;
	}

	/**
	 * Hides the views but leaves them in the container, and needs no null checks on views that
	 * were never built.
	 */
	public void release() {
		cancelPutShow();
		cancelShowButton();
		if (timeoutHandler != null)
			timeoutHandler.removeCallbacks(networkTimeoutTask);
		if (loadingBar != null)
			loadingBar.setVisibility(View.GONE);
		if (closeButton != null)
			closeButton.setVisibility(View.GONE);
		if (adData != null) {
			if (adData.getView() != null)
				adData.getView().setVisibility(View.GONE);
			if (adData.getContainerView() != null)
				adData.getContainerView().setVisibility(View.GONE);
		}
	}

	/**
	 * Codes sent in this code are 2 for offline, 4 for loaded, 6 for failure with a message and 7
	 * for the close button. With no resultHandler the message is dropped.
	 */
	public void notifyResult(int type, String data) {
		Message m = new Message();
		m.what = type;

		if (data != "" && data != null) {
			Bundle b = new Bundle();
			b.putString("data", data);
			m.setData(b);
		}

		if (resultHandler != null) {
			resultHandler.sendMessage(m);
		}
	}
}
