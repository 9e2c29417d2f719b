/*
 * Checks how ScreenAdManager.parseAdString splits its input: a '|'-separated config, then
 * comma-separated items, each '|'-separated. The config goes into the static AdConfig fields and
 * the item fields into the manager's AdSlot, and the method returns false when the config or the
 * last item is rejected. parse() builds the input from CONFIG and ITEM, which the tests vary by
 * string replacement; field numbers count from zero. The file also covers the id matcher,
 * AdRequester.extractFilter and the token that TokenGenerator derives from the config's seed and
 * server time.
 */
package com.tordenix.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseRulesTest {
	/**
	 * Fields 0 to 2 and 9 are the report URLs. Field 8 drives downTypeEnabled, field 5
	 * clickReportEnabled, and the 1s in fields 4 and 6 turn on fillRateEnabled and
	 * showReportEnabled.
	 */
	static final String CONFIG = "http://r/count|http://r/stat|http://r/tc|300_250|1|0|1|x|0|http://r/down";
	/**
	 * Checked item fields: 0 is the image URL, 6 the publisher id, 7 and 10 the ad code, 9 the
	 * pause time, 11 the close delay; fields 2 to 4 must hold accepted integers.
	 */
	static final String ITEM = "http://m/ad.png|pic|1|1|1|m|77|4|15|6|x|9|1_2|3";

	ScreenAdManager manager;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new ScreenAdManager(activity, new RelativeLayout(activity), null, "APP", true);
	}

	boolean parse(String config, String... items) {
		// Each item follows the config after a comma; with no items the input is the config alone,
		// which is rejected.
		return manager.parseAdString(config + (items.length > 0 ? "," + String.join(",", items) : ""));
	}

	@Test
	public void configSetsTheReportAddressesAndSwitches() {
		// Set beforehand, so the false read below can only come from field 8's 0.
		AdConfig.downTypeEnabled = true;
		assertTrue(parse(CONFIG, ITEM));
		assertEquals("http://r/count", AdConfig.showUrl);
		assertEquals("http://r/stat", AdConfig.fillRateUrl);
		assertEquals("http://r/tc", AdConfig.clickUrl);
		assertEquals("http://r/down", AdConfig.downTypeUrl);
		assertTrue(AdConfig.fillRateEnabled);
		assertFalse(AdConfig.clickReportEnabled);
		assertTrue(AdConfig.showReportEnabled);
		assertFalse(AdConfig.downTypeEnabled);

		// a non-integer in field 8 leaves its switch as it was
		assertTrue(parse(CONFIG.replace("|x|0|", "|x|y|"), ITEM));
		// Still false from the parse above, not reset.
		assertFalse(AdConfig.downTypeEnabled);
	}

	@Test
	public void configIsRejectedWithTooFewFieldsOrANonIntegerInFieldsFourToSix() {
		// Dropping field 9 leaves nine fields, too few.
		assertFalse(parse(CONFIG.substring(0, CONFIG.lastIndexOf('|')), ITEM));
		assertFalse(parse(CONFIG.replace("300_250|1|0|1|", "300_250|a|0|1|"), ITEM));
		assertFalse(parse(CONFIG.replace("300_250|1|0|1|", "300_250|1|a|1|"), ITEM));
		assertFalse(parse(CONFIG.replace("300_250|1|0|1|", "300_250|1|0|a|"), ITEM));
		assertFalse(parse(CONFIG));
	}

	@Test
	public void itemFieldsGoToTheSlot() {
		assertTrue(parse(CONFIG, ITEM));
		AdSlot slot = manager.adData;
		assertEquals(1, slot.adType);
		assertEquals(1, slot.getAdCategory());
		assertEquals("77", slot.getPublisherId());
		// field 10 is no integer, so the code stays field 7's
		assertEquals(4, slot.adCode);
		assertEquals(6, slot.pauseTime);
		assertEquals(9, slot.closeDelay);
		assertEquals("http://m/ad.png", slot.url);

		// A .gif URL turns adType to 3, and a 5 in field 10 now overrides field 7's code.
		assertTrue(parse(CONFIG, ITEM.replace("|x|9|", "|5|9|").replace("ad.png", "ad.gif")));
		assertEquals(5, slot.adCode);
		assertEquals(3, slot.adType);
		// With 2 in fields 2 to 4, both adType and adKind become 2.
		assertTrue(parse(CONFIG, ITEM.replace("|pic|1|1|1|", "|pic|2|2|2|")));
		assertEquals(2, slot.adType);
		assertEquals(2, slot.adKind);
	}

	@Test
	public void itemIsRejectedWithTooFewFieldsOrKindOrTypeOutsideOneAndTwo() {
		// Thirteen fields are too few for an item.
		assertFalse(parse(CONFIG, ITEM.substring(0, ITEM.lastIndexOf('|'))));
		assertFalse(parse(CONFIG, ITEM.replace("|pic|1|1|1|", "|pic|3|1|1|")));
		assertFalse(parse(CONFIG, ITEM.replace("|pic|1|1|1|", "|pic|1|1|0|")));
		assertFalse(parse(CONFIG, ITEM.replace("|pic|1|1|1|", "|pic|1|z|1|")));
	}

	@Test
	public void lastItemDecides() {
		String bad = ITEM.replace("|pic|1|1|1|", "|pic|3|1|1|");
		// The last item's outcome counts: a bad item before a good one still yields true, and the
		// reverse yields false.
		assertTrue(parse(CONFIG, bad, ITEM));
		assertFalse(parse(CONFIG, ITEM, bad));
	}

	@Test
	public void containsAdIdMatchesAnyIntegerToken() throws Exception {
		// Reached through reflection, with setAccessible lifting its access check.
		Method contains = ScreenAdManager.class.getDeclaredMethod("containsAdId", String.class, int.class);
		contains.setAccessible(true);
		assertTrue((Boolean) contains.invoke(manager, "0_2_3", 3));
		// A non-integer token such as x is skipped without failing the match, and an empty string
		// holds no token, not even 0.
		assertTrue((Boolean) contains.invoke(manager, "x_1", 1));
		assertFalse((Boolean) contains.invoke(manager, "0_2_3", 1));
		assertFalse((Boolean) contains.invoke(manager, "", 0));
	}

	@Test
	public void extractFilterTakesWhatFollowsThePrefixInsideTheBraces() {
		AdRequester requester = new AdRequester();
		// The filter is the text between "{TORDENIX" and the next "}". Empty braces give an empty
		// string; another prefix, reversed braces, no braces or null give null.
		assertEquals("a,b", requester.extractFilter("x{TORDENIXa,b}y"));
		assertEquals("", requester.extractFilter("{TORDENIX}"));
		assertNull(requester.extractFilter("{OTHERa,b}"));
		assertNull(requester.extractFilter("}TORDENIXa{"));
		assertNull(requester.extractFilter("TORDENIXa"));
		assertNull(requester.extractFilter(null));
	}

	@Test
	public void tokenHashesTheSeedAndTheServerTime() {
		// Pins HashUtil.hash to 32 uppercase hex digits for a known input.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtil.hash("abc"));

		long serverTime = System.currentTimeMillis() / 1000 - 100;
		// Two extra config fields: 10 carries the seed and 11 the server time in seconds, set 100
		// s behind the local clock.
		assertTrue(parse(CONFIG + "|ab0123456789ABCDxyz|" + serverTime, ITEM));
		TokenGenerator generator = TokenGenerator.getInstance();
		// getTimestamp holds local minus server time, here 100, with 1 s of slack for a clock tick
		// between the two reads.
		assertTrue(Math.abs(generator.getTimestamp() - 100) <= 1);
		// The seed is characters 2 to 15 of field 10; its hash is cut to 14 characters and
		// lowercased, and the token for 42 is the lowercased hash of that text plus "42".
		String seedHash = HashUtil.hash("0123456789ABCD").substring(0, 14).toLowerCase();
		assertEquals(HashUtil.hash(seedHash + 42).toLowerCase(), generator.generateToken(42));
	}
}
