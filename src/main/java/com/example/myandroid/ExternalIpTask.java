/*
 * Runs the lookup as a Runnable off the caller's thread, writes the result into the shared
 * ct.externalIp field, then hands off to ExternalIpCallbackTask so the display is refreshed. On
 * any failure ct.externalIp keeps its previous value.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the external IP as plain text from a public service and stores it in ct.externalIp.
 */
final class ExternalIpTask implements Runnable {
	final CellTracker ct;
	ExternalIpTask(CellTracker host) { ct = host; }

	@Override
	public final void run() {
		try {
			HttpGet httpget = new HttpGet(ct.externalIpUrl);
			
			/* Set connection and socket timeouts to small values */
			BasicHttpParams mhttpparams = new BasicHttpParams();
			// Timeouts are in milliseconds: 5 s to connect and 8 s of read inactivity, so a dead
			// network ends the attempt quickly instead of blocking.
			HttpConnectionParams.setConnectionTimeout(mhttpparams, 5000);
			HttpConnectionParams.setSoTimeout(mhttpparams, 8000);
			HttpResponse resp = null;
			HttpClient mhc = new DefaultHttpClient(mhttpparams);
			resp = mhc.execute(httpget);

			if (CellTracker.debugTrace)Log.e("currentIP", "Status Line "+resp.getStatusLine().toString());
			HttpEntity mhe = resp.getEntity();
			if (CellTracker.debugTrace)Log.e("currentIP", "Entity "+mhe);
			if(mhe != null) {
				/* Responses of unknown length or of 1024 bytes and more are treated as errors */
				long len = mhe.getContentLength();
				if (CellTracker.debugTrace)Log.e("currentIP", "Entity lenght "+len);
				// For example, a 13-byte body is accepted, while a reply of unknown length (-1) or
				// a 2048-byte page is only logged.
				if(len != -1 && len < 1024) {
					ct.externalIp = EntityUtils.toString(mhe);
					if(CellTracker.debugEnabled) Log.w("currentIP", "External IP "+ct.externalIp);
				}
				else Log.e("currentIP", "Response too long or error: " + EntityUtils.toString(mhe));
			}
			else Log.e("currentIP", "Entity NULL "+resp.getStatusLine().toString());
		} catch (ClientProtocolException e) {
			Log.e("currentIP", "Client Protocol Exception in getting external IP " + e);
		} catch (IOException e) {
			Log.e("currentIP", "I/O Exception in getting external IP " + e);
		}
		finally {
			// Posted from finally, so the IP line is refreshed after every attempt, whether or not
			// it succeeded, on the thread that owns ct.handler.
			ct.handler.post(new ExternalIpCallbackTask(this));
		}
	}
}
