/*
 * Builds a bar of five image buttons pinned to the bottom of its parent, each a fifth of the
 * screen wide and 55 px high. Each button's background is a StateListDrawable from
 * createStateDrawable, whose images come from createButtonDrawable. There, an asset icon is
 * centered on a tiled background asset and, for every button but the close button, a divider asset
 * is drawn at the right edge. setBackActive and setNextActive swap the back and next images
 * between a single-image set and a normal/pressed set, and two flags record which set is shown. No
 * click handling is attached here.
 */
package com.tordenix.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class ButtonBar extends LinearLayout {

	private static Logger log = new Logger(ButtonBar.class.getSimpleName());
	private Context context;
	private int buttonWidth;
	private int buttonHeight;

	/**
	 * Ids given to the five buttons in left-to-right order.
	 */
	private final int goBackId = 1;
	private final int goNextId = 2;
	private final int resetId = 3;
	private final int browseId = 4;
	private final int closeId = 5;

	private ImageButton goBackButton;
	private ImageButton goNextButton;
	private ImageButton resetButton;
	private ImageButton browseButton;
	private ImageButton closeButton;

	/**
	 * Which image set the next and back buttons show. Both start false, matching the single
	 * "enable" images the constructor installs, so the setters rebuild a drawable only when a flag
	 * actually flips.
	 */
	private boolean nextActive = false;
	private boolean backActive = false;

	public ButtonBar(Context context) {
		super(context);

		this.context = context;

		/* ButtonBar */
		RelativeLayout.LayoutParams appBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Uses RelativeLayout params, so the parent must be a RelativeLayout; ScreenLayout places
		// the web panel above this bar by its id.
		appBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		setLayoutParams(appBarParams);
		setOrientation(LinearLayout.HORIZONTAL);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Width is a fifth of the screen width in pixels, and integer division drops the
		// remainder: 1080 gives 216, and so does 1082, leaving 2 px unused. Height is 55 raw
		// pixels, not scaled by density; both values also size every composed button bitmap.
		this.buttonWidth = metrics.widthPixels / 5;
		this.buttonHeight = 55;

		/* Go back */
		goBackButton = new ImageButton(context);
		LinearLayout.LayoutParams buttonParams1 = new LinearLayout.LayoutParams(
				buttonWidth, this.buttonHeight);

		// Starts with the same "enable" image for normal, pressed and focused, so the button shows
		// no press feedback until setBackActive(true) installs the normal/press pair.
		goBackButton
				.setBackgroundDrawable(createStateDrawable(context,
						"btn_goback_enable1.png", "btn_goback_enable1.png",
						"btn_goback_enable1.png", true));
		goBackButton.setId(goBackId);
		addView(goBackButton, buttonParams1);

		/* 下一步按钮 */
		goNextButton = new ImageButton(context);

		LinearLayout.LayoutParams buttonParams2 = new LinearLayout.LayoutParams(
				buttonWidth, buttonHeight);
		goNextButton.setBackgroundDrawable(createStateDrawable(context,
				"btn_gonext_enable1.png", "btn_gonext_enable1.png",
				"btn_gonext_enable1.png", true));
		goNextButton.setId(goNextId);

		addView(goNextButton, buttonParams2);

		/* 刷新按钮 */
		resetButton = new ImageButton(context);

		LinearLayout.LayoutParams buttonParams3 = new LinearLayout.LayoutParams(
				buttonWidth, buttonHeight);
		// The pressed image is also used for the focused state.
		resetButton.setBackgroundDrawable(createStateDrawable(context,
				"btn_reset_normal1.png", "btn_reset_press1.png",
				"btn_reset_press1.png", true));
		resetButton.setId(resetId);
		addView(resetButton, buttonParams3);

		browseButton = new ImageButton(context);
		LinearLayout.LayoutParams buttonParams4 = new LinearLayout.LayoutParams(
				buttonWidth, buttonHeight);
		browseButton.setBackgroundDrawable(createStateDrawable(context,
				"btn_browset_normal1.png", "btn_browset_press1.png",
				"btn_browset_press1.png", true));
		browseButton.setId(browseId);
		addView(browseButton, buttonParams4);

		/* 关闭按钮 */
		closeButton = new ImageButton(context);
		LinearLayout.LayoutParams buttonParams5 = new LinearLayout.LayoutParams(
				buttonWidth, buttonHeight);
		// hasDivider is false because close is the last button, so no separator is stamped at the
		// bar's right edge.
		closeButton.setBackgroundDrawable(createStateDrawable(context,
				"btn_close_normal1.png", "btn_close_press1.png",
				"btn_close_press1.png", false));
		closeButton.setId(closeId);
		addView(closeButton, buttonParams5);
	}

	/**
	 * Rebuilds the back button's drawable only when the requested state differs from backActive;
	 * repeated calls with the same value do nothing. This matters because WebProgressClient calls
	 * it on every progress update above 20, and each rebuild decodes and composites three asset
	 * bitmaps.
	 */
	public void setBackActive(boolean active) {
		if (active) {
			if (!backActive) {
				backActive = active;
				goBackButton
						.setBackgroundDrawable(createStateDrawable(context,
								"btn_goback_normal1.png",
								"btn_goback_press1.png",
								"btn_goback_press1.png", true));
			}
		} else {
			if (backActive) {
				backActive = active;
				goBackButton
						.setBackgroundDrawable(createStateDrawable(context,
								"btn_goback_enable1.png",
								"btn_goback_enable1.png",
								"btn_goback_enable1.png", true));
			}
		}
	}

	/**
	 * Same flip-only logic as setBackActive, for the next button and nextActive.
	 */
	public void setNextActive(boolean active) {
		if (active) {
			if (!nextActive) {
				nextActive = active;
				goNextButton
						.setBackgroundDrawable(createStateDrawable(context,
								"btn_gonext_normal1.png",
								"btn_gonext_press1.png",
								"btn_gonext_press1.png", true));
			}
		} else {
			if (nextActive) {
				nextActive = active;
				goNextButton
						.setBackgroundDrawable(createStateDrawable(context,
								"btn_gonext_enable1.png",
								"btn_gonext_enable1.png",
								"btn_gonext_enable1.png", true));
			}
		}
	}

	/**
	 * A StateListDrawable uses the first added state set that the view's current state satisfies.
	 * A view that is enabled, focused and pressed matches the focused entry before the pressed
	 * one. An enabled, unpressed, unfocused view falls to the normal entry. The empty set matches
	 * any state and is the final fallback. A null name leaves that state's drawable null.
	 */
	private StateListDrawable createStateDrawable(Context context,
			String normal, String pressed, String focused, boolean hasDivider) {

		StateListDrawable drawable = new StateListDrawable();

		// Each image is composed separately even when the names are equal, so a button given three
		// identical names decodes and composites the same asset three times.
		Drawable normalDrawable = (normal == null) ? null : createButtonDrawable(context,
				normal, hasDivider);

		Drawable pressedDrawable = (pressed == null) ? null : createButtonDrawable(context,
				pressed, hasDivider);

		Drawable focusedDrawable = (focused == null) ? null : createButtonDrawable(context,
				focused, hasDivider);

		drawable.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focusedDrawable);
		drawable.addState(
				new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled }, pressedDrawable);

		drawable.addState(new int[] { android.R.attr.state_focused },
				focusedDrawable);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawable);
		drawable.addState(new int[] { android.R.attr.state_enabled },
				normalDrawable);
		drawable.addState(new int[] {}, normalDrawable);

		return drawable;
	}

	/**
	 * Decodes the icon, centers it on the tiled background, then, if asked, stamps the divider at
	 * the right edge. Doing the divider last keeps it on top. Returns null when the icon asset
	 * cannot be opened, leaving those states with no image.
	 */
	public Drawable createButtonDrawable(Context context, String name,
			boolean hasDivider) {
		try {
			Bitmap bitmapOrg = decodeAsset(context, name);

			bitmapOrg = drawCenteredOverlay(context,
					"btn_background1.png", bitmapOrg);
			if(hasDivider)
			bitmapOrg = drawRightOverlay(context, "btn_separated1.png",
					bitmapOrg);

			return new BitmapDrawable(bitmapOrg);
		} catch (IOException ioe) {
			log.debug("Assert" + name + "Error");
		}

		return null;
	}

	/**
	 * Throws IOException when the asset cannot be opened. BitmapFactory.decodeStream returns null
	 * for data it cannot decode.
	 */
	private static Bitmap decodeAsset(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}

	/**
	 * Creates a fresh button-sized bitmap from the tiled overlay asset and draws mPaper centered
	 * on it. A 100×40 icon on a 216×55 button lands at ((216-100)/2, (55-40)/2) = (58, 7). An icon
	 * larger than the button gets a negative offset and is cropped evenly on both sides. Returns
	 * null if the overlay asset cannot be opened.
	 */
	private Bitmap drawCenteredOverlay(Context context, String overlay,
			Bitmap mPaper) {

		Bitmap dest = null;
		try {
			Bitmap draw = decodeAsset(context, overlay);
			dest = tileBackground(draw);
			Canvas canvas = new Canvas(dest);
			canvas.drawBitmap(mPaper, (buttonWidth - mPaper.getWidth()) / 2,
					(buttonHeight - mPaper.getHeight()) / 2, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (IOException ioe) {
			log.debug("Assert" + overlay + "Error");
		} catch (OutOfMemoryError e){
			log.debug("***drawBitmap OutOfMemoryError***");
		}

		return dest;

	}

	/**
	 * Draws directly onto mPaper, with no copy, and returns that same bitmap, unchanged if the
	 * asset fails. x = buttonWidth - dividerWidth puts the divider flush right; a 2 px divider on
	 * a 216 px button starts at 214, at y 0.
	 */
	private Bitmap drawRightOverlay(Context context, String overlay,
			Bitmap mPaper) {

		Bitmap dest = null;
		try {
			Bitmap draw = decodeAsset(context, overlay);
			Canvas canvas = new Canvas(mPaper);
			canvas.drawBitmap(draw, buttonWidth - draw.getWidth(), 0, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (IOException ioe) {
			log.debug("Assert" + overlay + "Error");
		} catch(OutOfMemoryError e){
			log.debug("***drawBitmap OutOfMemoryError***");
		}
		return mPaper;

	}

	/**
	 * Creates a buttonWidth×buttonHeight RGB_565 bitmap, which has no alpha channel, so button
	 * backgrounds are opaque. The tile repeats horizontally only, along the top row: a 10 px tile
	 * on a 216 px button is drawn at x = 0, 10, …, 210, which is 22 draws, with the last one
	 * clipped. On OutOfMemoryError the tile itself is returned, so the button gets a tile-sized
	 * bitmap.
	 */
	private Bitmap tileBackground(Bitmap tile) {
		Bitmap tb = null;
		try {
			tb = Bitmap.createBitmap(buttonWidth, buttonHeight,
					Bitmap.Config.RGB_565);

			Canvas c = new Canvas(tb);

			for (int i = 0; i < tb.getWidth(); i += tile.getWidth()) {
				c.drawBitmap(tile, i, 0, null);
				c.save(Canvas.ALL_SAVE_FLAG);
			}
			c.restore();
		} catch (OutOfMemoryError e) {
			log.debug("***drawBitmap OutOfMemoryError***");
			return tile;
		}
		return tb;
	}
}
