/*
 * Runs one form-encoded HTTP POST on a background RequestThread and hands the outcome back through
 * a ResultHandler. request stores the url and body and starts the thread, and the thread calls
 * post. post keeps the reply in response and signals 1, or signals 0 on any failure. The handler
 * then calls the current listener's onSuccess or onError, and extractFilter pulls a marked value
 * out of a reply.
 */
package com.tordenix.screen;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class AdRequester {
    String  url;
    String  postData;
    String  response;
    private static Logger log = new Logger(AdRequester.class.getSimpleName());
    private String filterPrefix = "TORDENIX";
    private String adsUrl = "http://c1.adserver.example/data/ads.php";
    private String interstitialUrl = "http://c1.adserver.example/data/chaping.php";
    
    public String getInterstitialUrl() {
    	return interstitialUrl;
    }

    ResponseListener listener;
    
    AdRequester() {
    }

    /**
     * The handler is created with the requester, so it is bound to the looper of the constructing
     * thread, and listener callbacks run there rather than on the request thread.
     */
    public Handler handler = new ResultHandler(this);

    final void post(String path,String params) {
        HttpURLConnection conn = null;
        try {
        	log.warn("***Path:"+path);
        	log.warn("***Pare:"+params);
        	// A null path or body gives an error result without opening a connection.
        	if (params == null || path == null) {
        		sendResult(0);
        		return;
        	}
            URL url = new URL(path);
            //打开连接到url
            String proxyHost = android.net.Proxy.getDefaultHost();
            if (proxyHost != null) {
            	final int proxyPort = android.net.Proxy.getDefaultPort();
	            java.net.SocketAddress sa = new InetSocketAddress(proxyHost, proxyPort);
	            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);
	            conn = (HttpURLConnection)url.openConnection(proxy);
            } else {
            	conn = (HttpURLConnection)url.openConnection();
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            //no caching
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply falls through to the error result below.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

           //Connect
            conn.connect();
            
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.writeBytes(params);
            out.flush();
            out.close();

            // Only status 200 counts as success; reply lines are decoded as UTF-8 and joined
            // without their line breaks.
            if(200 == conn.getResponseCode()){

                StringBuffer buffer = new StringBuffer();
                String line = null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                while((line = reader.readLine()) != null){
                    buffer.append(line);
                }
                reader.close();
                response = buffer.toString();
                sendResult(1);
                return;
            }
            sendResult(0);
        } catch (IOException e) {
        	log.debug("Post Error");
        	sendResult(0);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void request(String url,String postData) {
    	this.url = url;
    	this.postData = postData;
    	// Clearing response means a new request never reports the text of the previous reply.
    	response = null;
    	RequestThread thread = new RequestThread(this);
    	thread.start();
    }

    /**
     * Takes the text between the first '{' and the first '}' and returns what follows the TORDENIX
     * prefix inside it, or null when there is no such pair or the prefix is absent. For example
     * "x{TORDENIXab}y" gives "ab", "{TORDENIX}" gives "" and "}{" gives null.
     */
    public String extractFilter (final String reply) {
    	if(reply == null) {
    		return null;
    	}
    	String filter = null;
    	int begin = reply.indexOf("{");
    	int end = reply.indexOf("}");
    	if(begin >= 0 && end >=0 && begin < end) {
    	   String inner = reply.substring(begin+1,end);
    	   if(inner.length() >= filterPrefix.length() && inner.substring(0, filterPrefix.length()).equals(filterPrefix)) {
    		   filter = inner.substring(filterPrefix.length(),inner.length()); 	   
    	   }
    	   log.warn("***Filter:"+filter);
    	}
    	return filter;
    }

    public void setListener(final ResponseListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Id 0 means failure and 1 means success; ResultHandler uses these ids to pick the listener
     * callback.
     */
    public void sendResult(final int msgId) {
    	final Message msg = new Message();
    	msg.what = msgId;
    	handler.sendMessage(msg);
    }
}
