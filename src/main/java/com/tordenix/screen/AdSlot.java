package com.tordenix.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * One ad item: builds the creative's view, loads the creative and tells the manager's handler the
 * outcome (2 loaded, 3 failed).
 */
public class AdSlot {
	static Logger log = new Logger(AdSlot.class.getSimpleName());

	// ms
	public static int defaultTimeout = 5000;

	/**
	 * Every creative view gets this id, so the host finds the current one with findViewById(7)
	 * whatever its kind.
	 */
	private final int viewId = 7;

	private Context context;
	private String appCode;
	private int category;
	String publisherId;
	int adKind;
	int adType;
	private Handler handler;
	int width;
	int height;
	int closeDelay;
	int adCode;
	int pauseTime;
	String url;

	/**
	 * Read again at each init, so a change to defaultTimeout applies from the next ad on.
	 */
	int loadTimeout = defaultTimeout;
	Handler uiHandler = new ViewHandler(this);
	/**
	 * load sets this to 1. It stays 1 while a web page has not finished.
	 */
	int state = 0;
	boolean webReady = false;

	WebView webView;
	ImageView imageView;
	GifView animView;
	Bitmap bitmap;
	private OverlayView containerView;

	/**
	 * Type 1 is a picture (the GIF view when the url ends in ".gif"), type 2 a web page. Each view
	 * is made once, when first needed, and kept for the later ads.
	 */
	public void init(Context context, String appCode, int category,
			String mobId, String publisherId, int kind, int type,
			Handler handler, int width, int height, int option, int code,
			int number, int time, String url, String pic, boolean countUrl,
			boolean downloadUrl, int reserved, boolean debug) {
		this.context = context;
		this.appCode = appCode;
		this.category = category;
		this.publisherId = publisherId;
		this.adKind = kind;
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.closeDelay = option;
		this.adCode = code;
		this.pauseTime = time;
		this.url = url;
		loadTimeout = defaultTimeout;
		state = 0;
		webReady = false;
		bitmap = null;

		// Taken before adType changes, so the previous kind's view can be swapped out below.
		View old = getView();
		if (type == 2) {
			adType = 2;
			if (webView == null) {
				webView = new WebView(context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new LoadClient(this));
				webView.setWebChromeClient(new NoopChromeClient(this));
			}
		} else if (url.endsWith(".gif")) {
			adType = 3;
			if (animView == null)
				animView = new GifView(context);
		} else {
			adType = 1;
			if (imageView == null)
				imageView = new ImageView(context);
		}
		View view = getView();
		view.setId(viewId);
		view.setVisibility(View.GONE);
		// The manager adds the views to its container once, so a view of another kind takes the
		// old one's place there.
		if (old != null && old != view && old.getParent() != null) {
			ViewGroup parent = (ViewGroup) old.getParent();
			int index = parent.indexOfChild(old);
			parent.removeViewAt(index);
			parent.addView(view, index, old.getLayoutParams());
		}
		if (containerView == null)
			containerView = new OverlayView(context);
		containerView.setVisibility(View.GONE);
	}

	public void load() {
		// Set before any loader starts, so a loader's result always comes after it.
		state = 1;
		if (adType == 1) {
			new BitmapLoader(this).start();
		} else if (adType == 3) {
			new GifLoader(this).start();
		} else {
			webView.loadUrl(url);
			// A web page has no loader thread. The watcher is what turns a page that never
			// finishes into code 3.
			new Thread(new TimeoutWatcher(this)).start();
		}
	}

	public int getState() {
		return state;
	}

	public View getView() {
		if (adType == 2) {
			return webView;
		}
		return adType == 3 ? animView : imageView;
	}

	public View getContainerView() {
		return containerView;
	}

	public void setPosition(int mode, int width, int height) {
		containerView.setLayoutMode(mode, width, height);
	}

	public int getViewId() {
		return viewId;
	}

	public int getAdCategory() {
		return category;
	}

	public String getPublisherId() {
		return publisherId;
	}

	/**
	 * For kind 1 ads, the show report is sent only when showReportEnabled is set.
	 */
	public void reportAdShow() {
		if (adKind == 1 && !AdConfig.showReportEnabled) {
			log.warn("RunnablePutShowDevelop:");
			return;
		}
		TokenGenerator encoder = TokenGenerator.getInstance();
		// The delay is the current device time minus the stored clock offset.
		long delay = System.currentTimeMillis() / 1000
				- encoder.getTimestamp();
		String token = encoder.generateToken(delay);

		new AdManager().reportShow(new AdConfig(context).buildShowParams(
				appCode, publisherId, delay, token));
	}

	public Bitmap scaleBitmap(Bitmap source) {
		// Stretches to the slot's size without keeping the aspect ratio. A width or height of 0
		// throws.
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	/**
	 * Outcomes go to the manager's handler. sendUi instead goes to this slot's own ViewHandler.
	 */
	final void sendResult(final int msgId) {
		final Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	final void sendUi(final int msgId) {
		final Message msg = new Message();
		msg.what = msgId;
		uiHandler.sendMessage(msg);
	}
}
