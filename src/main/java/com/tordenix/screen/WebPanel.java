/*
 * Full-size panel holding a WebView with JavaScript enabled and a ProgressBar placed over it by
 * margins. The constructor parses a pipe-separated spec, wires WebPageClient and
 * WebProgressClient, and starts loading at once. Those clients hide the progress bar and update
 * the owner ScreenLayout's ButtonBar as history changes. goBack, goForward and reload pass
 * straight to the WebView. release only notifies the ReleaseListener set by the owner.
 */
package com.tordenix.screen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WebPanel extends RelativeLayout {

	static Logger log = new Logger(WebPanel.class.getSimpleName());

	private final int webViewId = 11;
	private final int progressBarId = 12;
	public  WebView webView;

	ProgressBar progressBar;

	private int progressMarginLeft;
	private int progressMarginTop;

	private ReleaseListener listener;

	/**
	 * Set true by WebPageClient.onReceivedError; only the constructor resets it to false.
	 */
	boolean error;
	public static boolean enabled;

	
	private String name;
	private String title;
	private  int extraIntA;
	private  int extraIntB=0;
	private  int extraIntC;
	private boolean hasExtras = false;
	ScreenLayout owner;
	private String url;


	public WebPanel(Context context, String url, ScreenLayout owner) {
		super(context);
		this.owner = owner;

		String[] str = url.split("\\|");
		if(str.length>4)
		{
			/* format: url|title|number|name|number[|number] */
			this.url = str[0];
			this.title = str[1];
			if(ScreenAdManager.isInteger(str[2]))
			{
				this.extraIntA = Integer.parseInt(str[2]);
			}
			this.name = str[3];
			if(ScreenAdManager.isInteger(str[4]))
			{
				this.extraIntB = Integer.parseInt(str[4]);
			}
			if((str.length>5)&&(ScreenAdManager.isInteger(str[5])))
			{
				this.extraIntC = Integer.parseInt(str[5]);
			}
			
			hasExtras = true;
		}
		else
		{
			this.url = url;
			hasExtras = false;
		}
		
		error = false;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		this.setLayoutParams(lp);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int progressWidth = 66;
		int progressHeight= 150;
		// Margins center a nominal 66×150 box using the full screen size, not this panel's size.
		// On a 1080×1920 screen that gives left 507 and top 885. The bar itself is wrap_content,
		// so it is only roughly centered.
		progressMarginLeft = (metrics.widthPixels-progressWidth) / 2;
		progressMarginTop = (metrics.heightPixels-progressHeight) / 2;


		/* BrowserView */
		webView = new WebView(context);

		RelativeLayout.LayoutParams browserParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		webView.setId(webViewId);
		addView(webView, browserParams);

		progressBar = new ProgressBar(
				context);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.leftMargin = progressMarginLeft;
		progressParams.topMargin = progressMarginTop;

		progressBar.setId(progressBarId);
		addView(progressBar, progressParams);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// web broswer clients
		webView.setWebViewClient(new WebPageClient(this));

		webView.setWebChromeClient(new WebProgressClient(this));
		if (this.url != null) {
			if (this.url.length() == 0) {
				this.url = "http://" + this.url;
			}
			webView.loadUrl(this.url);
		}

	}

	public void goBack() {
		if (url == null) {
			return;
		}
		webView.goBack();

	}

	public void goForward() {
		if (url == null) {
			return;
		}
		webView.goForward();

	}

	public void reload() {
		if (url == null) {
			return;
		}
		webView.reload();
	}

	

	/**
	 * Only notifies the listener; the WebView and progress bar are left as they are.
	 */
	public void release() {
		log.debug("removeCallbacks");
		if(listener!=null){
			listener.onRelease();
		}
	}
	public void setListener(ReleaseListener listener) {
		this.listener = listener;	
	}

}
