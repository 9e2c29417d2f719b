/*
 * Every builder joins name=value pairs with & and runs each string value through encode, while
 * numbers such as the time and the screen size go in as they are. The static addresses and
 * switches are shared by all instances, so values assigned once apply to every later report. An
 * instance holds only the Context that buildBaseParams reads for the package name and screen size.
 */
package com.tordenix.screen;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The report addresses and switches that the ad reply's configuration sets, and the
 * form-encoded bodies of the requests and reports.
 */
public class AdConfig {

	/**
	 * Static, with no initializer, so each stays null until something assigns it; clickAltUrl
	 * below is the only address that has a default.
	 */
	public static String showUrl;
	public static String fillRateUrl;
	public static String clickUrl;
	public static String downTypeUrl;
	public static String clickAltUrl = "http://c1.adserver.example/data/click.php";

	/**
	 * All four switches start off, so a report gated on one is skipped until it is turned on, as
	 * AdSlot.reportAdShow does for kind 1 ads.
	 */
	public static boolean fillRateEnabled = false;
	public static boolean clickReportEnabled = false;
	public static boolean showReportEnabled = false;
	public static boolean downTypeEnabled = false;

	private Context context;

	public AdConfig(Context context) {
		this.context = context;
	}

	/**
	 * Screen is width_height in pixels from the current display metrics, so a 1080 by 1920 display
	 * gives Screen=1080_1920.
	 */
	public String buildBaseParams(String appCode) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return "Code=" + encode(appCode) + "&Package="
				+ encode(context.getPackageName()) + "&Screen="
				+ metrics.widthPixels + "_" + metrics.heightPixels;
	}

	public String buildFillParams(String appCode, String fill) {
		return "Code=" + encode(appCode) + "&Fill=" + encode(fill);
	}

	public String buildShowParams(String appCode, String adId, long time,
			String token) {
		return "Code=" + encode(appCode) + "&AdTID=" + encode(adId) + "&Time="
				+ time + "&Token=" + encode(token);
	}

	public String buildClickParams(String appCode, String adId,
			String clickTime, String clickPosition, long time, String token) {
		return "Code=" + encode(appCode) + "&AdTID=" + encode(adId)
				+ "&ClickTime=" + encode(clickTime) + "&ClickPI="
				+ encode(clickPosition) + "&Time=" + time + "&Token="
				+ encode(token);
	}

	/**
	 * The download-state report: state 1 started, 2 finished, 3 installed.
	 */
	public String buildUrl(String url, String type, String state) {
		return "Url=" + encode(url) + "&Type=" + encode(type) + "&State="
				+ encode(state);
	}

	public int getAdTypeCode(int type) {
		return type;
	}

	/**
	 * Null becomes an empty value, so a missing ad id gives AdTID= rather than the text null.
	 * Every Java platform must support UTF-8, so the catch branch is not expected to run.
	 */
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
