package com.tordenix.screen;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows a GIF creative. The source is decoded on the loader's thread; the callback then hears the
 * outcome, and setSize shows the picture on the UI thread.
 */
public class GifView extends ImageView {
	private Drawable drawable;

	public GifView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	/**
	 * Reads the whole stream into memory before decoding. An unreadable or undecodable source
	 * leaves no drawable.
	 */
	public void setSource(InputStream in) {
		try {
			byte[] data = BitmapLoader.readStream(in);
			drawable = ImageDecoder.decodeDrawable(ImageDecoder
					.createSource(ByteBuffer.wrap(data)));
		} catch (IOException e) {
			drawable = null;
		}
	}

	/**
	 * Reports the last setSource's outcome at once, on the caller's thread.
	 */
	public void setCallback(LoadListener listener) {
		if (drawable != null) {
			listener.onLoaded();
		} else {
			listener.onError();
		}
	}

	public void setSize(int width, int height) {
		setMinimumWidth(width);
		setMinimumHeight(height);
		setImageDrawable(drawable);
		// Only an animated source decodes to an AnimatedImageDrawable, and only that kind needs
		// starting.
		if (drawable instanceof AnimatedImageDrawable) {
			((AnimatedImageDrawable) drawable).start();
		}
	}
}
