/*
 * Draws one precomposed bitmap at its top-left corner. setLayoutMode records a width and height
 * and picks a look. Mode 1 gets a faint black background. Mode 4 puts logo1.png bottom-right. Mode
 * 7 puts logo_left1.png bottom-left and boutique1.png top-right. Mode 8 draws only the bottom-left
 * logo. Other modes draw nothing. Modes 4, 7 and 8 build a transparent width×height ARGB bitmap,
 * scale each image to two thirds, pass its size through InterstitialAdView.dpToPx, place it in its
 * corner, and set the view GONE.
 */
package com.tordenix.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class OverlayView extends View {
	private static Logger log = new Logger(OverlayView.class.getSimpleName());

	private Bitmap logoBitmap = null;
	private int height = 0;
	private int width = 0;
	int mode;
	Bitmap cachedBitmap = null;
	Context context;

	public OverlayView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Draws into sourceBitmap in place and returns that same object, unchanged on
	 * OutOfMemoryError. The target must be mutable, which the Bitmap.createBitmap results passed
	 * here are.
	 */
	private Bitmap drawBitmapOnto(Bitmap sourceBitmap, Bitmap drawBitmap, int x,
			int y) {

		try {
			Canvas canvas = new Canvas(sourceBitmap);
			canvas.drawBitmap(drawBitmap, x, y, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (OutOfMemoryError e) {
			log.debug("***drawBitmap OutOfMemoryError***");
			return sourceBitmap;
		}
		return sourceBitmap;
	}

	/**
	 * The width and height fields are set first because placement uses them, and so does
	 * loadBitmap's fallback bitmap.
	 */
	@SuppressWarnings("deprecation")
	public void setLayoutMode(int mode, int width, int height) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		switch (this.mode) {
		case 1:

			this.setBackgroundColor(Color.BLACK);
			// Alpha 40 of 255 leaves the black background about 16% opaque.
			this.getBackground().setAlpha(40);
			break;
		case 4: {
			//right_down
			Bitmap canvasBitmap = Bitmap.createBitmap(this.width, this.height, Config.ARGB_8888);
			Bitmap adLogo1 = loadBitmap(context, "logo1.png");
			int baseWidth//图片宽度
			=50; //设计基数
			int baseHeight=50; 
			// The multiply comes before the divide, so 50/75 scales to two thirds without
			// truncating to zero. A 151×60 image gives 7550/75 = 100 and 3000/75 = 40 before
			// dpToPx.
			int ImageW=adLogo1.getWidth()*baseWidth/75;//计算宽度比例
			int ImageH=adLogo1.getHeight()*baseHeight/75;
			ImageW=InterstitialAdView.dpToPx(context, ImageW);
			ImageH=InterstitialAdView.dpToPx(context, ImageH);
			adLogo1 = Bitmap.createScaledBitmap(adLogo1, ImageW,ImageH, true);//压缩
			// Right and bottom offsets put the logo's bottom-right corner on the bitmap's. A logo
			// larger than the bitmap gets negative offsets and is clipped.
			int leftPostion= this.width-ImageW;
			int topPostion=  this.height-ImageH;
			
			logoBitmap = drawBitmapOnto(canvasBitmap, adLogo1, leftPostion, topPostion);
			// The view is built but not shown until something makes it visible.
			setVisibility(View.GONE);
			break;
		}
		case 7: {
			Bitmap canvasBitmap = Bitmap.createBitmap(this.width, this.height, Config.ARGB_8888);
			    Bitmap adLogo2 = loadBitmap(context, "logo_left1.png");
				int baseWidth_left//图片宽度
				=50; //设计基数
				int baseHeight_left=50; 
				int ImageW_left=adLogo2.getWidth()*baseWidth_left/75;//计算宽度比例
				int ImageH_left=adLogo2.getHeight()*baseHeight_left/75;
				ImageW_left=InterstitialAdView.dpToPx(context, ImageW_left);
				ImageH_left=InterstitialAdView.dpToPx(context, ImageH_left);
				adLogo2 = Bitmap.createScaledBitmap(adLogo2, ImageW_left,ImageH_left, true);//压缩
				int leftPostion2= 0;
				int topPostion2= this.height-ImageH_left;
				
			    // drawBitmapOnto returns its first argument, so leftDrawn is canvasBitmap itself,
			    // and the top-right image below is added to the same bitmap.
			    Bitmap leftDrawn = drawBitmapOnto(canvasBitmap, adLogo2, leftPostion2, topPostion2);
				//set image
			   Bitmap adLogo1_right = loadBitmap(context, "boutique1.png");
				int baseWidth//图片宽度
				=50; //设计基数
				int baseHeight=50; 
				int ImageW=adLogo1_right.getWidth()*baseWidth/75;//计算宽度比例
				int ImageH=adLogo1_right.getHeight()*baseHeight/75;
				ImageW=InterstitialAdView.dpToPx(context, ImageW);
				ImageH=InterstitialAdView.dpToPx(context, ImageH);
				adLogo1_right = Bitmap.createScaledBitmap(adLogo1_right, ImageW, ImageH, true);//压缩
				int leftPostion= this.width-ImageW;
				// A top offset of 0 with left = width - ImageW pins this image to the top-right
				// corner.
				int topPostion=  0;
			
          logoBitmap = drawBitmapOnto(leftDrawn, adLogo1_right, leftPostion, topPostion);
			setVisibility(View.GONE);
			break;
		}
		// Same bottom-left placement as the first half of mode 7, with no top-right image.
		case 8: {
			Bitmap canvasBitmap = Bitmap.createBitmap(this.width, this.height, Config.ARGB_8888);
		    Bitmap adLogo3 = loadBitmap(context, "logo_left1.png");
			int baseWidth_left5//图片宽度
			=50; //设计基数
			int baseHeight_left5=50; 
			int ImageW_left5=adLogo3.getWidth()*baseWidth_left5/75;//计算宽度比例
			int ImageH_left5=adLogo3.getHeight()*baseHeight_left5/75;
			ImageW_left5=InterstitialAdView.dpToPx(context, ImageW_left5);
			ImageH_left5=InterstitialAdView.dpToPx(context, ImageH_left5);
			adLogo3 = Bitmap.createScaledBitmap(adLogo3, ImageW_left5,ImageH_left5, true);//压缩
			int leftPostion5= 0;
			int topPostion5= this.height-ImageH_left5;
			
		    logoBitmap = drawBitmapOnto(canvasBitmap, adLogo3, leftPostion5, topPostion5);
			setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * When the asset cannot be opened, a blank transparent width×height bitmap stands in, so later
	 * scaling and drawing still run and show nothing.
	 */
	public Bitmap loadBitmap(Context context, String name) {
		Drawable d = loadDrawable(context, name);
		Bitmap bitmapOrg = null;
		if (d != null) { 
			bitmapOrg = ((BitmapDrawable) d).getBitmap();
		} else {
			bitmapOrg = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		}
		return bitmapOrg;
	}

	/**
	 * Returns null when the asset cannot be opened.
	 */
	public Drawable loadDrawable(Context context, String name) {
		// The stream is closed after decoding. An IOException from open or close is logged, and
		// control falls through to return null.
		try {
			InputStream in = context.getAssets().open(name);
			Drawable d = new BitmapDrawable(BitmapFactory.decodeStream(in));
			in.close();
			return d;
		} catch (IOException e) {
			log.debug("Assert" + name + "Error");
		}
		return null;
	}

	/**
	 * Draws the bitmap unscaled at the origin, so its logos reach the view's corners only when the
	 * view is laid out at the width and height given to setLayoutMode. Mode 1 draws no bitmap and
	 * relies on the background alone.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (logoBitmap != null) {
			canvas.drawBitmap(logoBitmap, 0, 0, null);
		}
	}

	/**
	 * The preferred size is 1 px plus padding. resolveSize returns the spec size under EXACTLY,
	 * the smaller value under AT_MOST, and the preferred size under UNSPECIFIED. So wrap_content
	 * yields a view about 1 px across, and a real size must come from exact or match_parent
	 * params.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int finalWidth;
		int finalHeight;
		int preferredWidth = 1;
		int preferredHeight = 1;
		preferredWidth += getPaddingLeft() + getPaddingRight();
		preferredHeight += getPaddingTop() + getPaddingBottom();

		finalWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());

		finalHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());

		setMeasuredDimension(resolveSize(finalWidth, widthMeasureSpec),
				resolveSize(finalHeight, heightMeasureSpec));
	}

}
