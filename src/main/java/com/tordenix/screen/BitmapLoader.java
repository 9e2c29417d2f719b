/*
 * Downloads the image at an AdSlot's url on its own thread and decodes it into a Bitmap stored on
 * the slot. It then posts message 2 to the slot's uiHandler on success, or 3 on any failure,
 * including running out of memory. The slot's loadTimeout bounds both connecting and reading.
 */
package com.tordenix.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader extends Thread {
	private static Logger log = new Logger(BitmapLoader.class.getSimpleName());
	AdSlot slot;
	BitmapLoader(AdSlot slot) {
		this.slot = slot;
	}
	@Override
	public void run() {
		try {
			log.warn("***bitmap:"+slot.url);
			// The bitmap is stored on the slot before message 2 is sent, so the handler can read
			// slot.bitmap when it processes that message.
			Bitmap bitmap = downloadBitmap(slot.url);
			if(bitmap == null) {
				log.debug("***bitmap error***");
				this.sendResult(3);
			} else {
				log.warn("***bitmap ok***");
				slot.bitmap = bitmap;
				this.sendResult(2);
			}
		} catch (Exception e) {
			log.debug("***bitmap error***");
			this.sendResult(3);
		} catch(OutOfMemoryError e) {
			log.debug("***bitmap OutOfMemoryError***");
			this.sendResult(3);
		}
    }


    /**
     * 下载图片
     */
    public Bitmap downloadBitmap(final String urlstring) throws IOException {
        URL url = new URL(urlstring);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(slot.loadTimeout);
        conn.setConnectTimeout(slot.loadTimeout);
        try {
            if(conn.getResponseCode() == 200){
                byte[] data = readStream(conn.getInputStream());
                // A body of exactly 43 bytes is treated as no image and returned as null rather
                // than decoded.
                if(data.length==43) {
                	return null;
                }
                // Any status other than 200 yields null, and bytes BitmapFactory cannot decode
                // yield null too, so run reports 3 for both.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 将输入流读取成二进制数据
     * @param inStream 输入流
     */
    public static byte[] readStream(final InputStream inStream) throws IOException{
        // Reads in 1024-byte chunks until end of stream and returns everything read, closing both
        // streams.
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = -1;
        while((len=inStream.read(data))!=-1){
            bops.write(data,0,len);
        }
        bops.close();
        inStream.close();
        return bops.toByteArray();
    }
    private void sendResult(final int msgId) {
    	final Message msg = new Message();
    	msg.what = msgId;
    	slot.uiHandler.sendMessage(msg);
    }
}
