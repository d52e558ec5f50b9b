/*
 * Sends one cell's MCC, MNC, LAC and CID in an HTTP POST and stores the outcome in ct.mmapStatus,
 * where -2 to -5 mark timeout, bad URL, protocol and I/O failures. ct.writeMmapData fills the
 * request body, ct.readMmapData parses the reply into the status, and MmapCallbackTask then
 * displays it.
 */
package com.example.myandroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

final class MmapRequestTask implements Runnable {
	final CellTracker ct;
	private final int mcc;
	private final int mnc;
	private final int lac;
	private final int cid;
	private final boolean cellInfo;

	MmapRequestTask(CellTracker host, int pmcc, int pmnc, int plac, int pcid, boolean pinfo) { ct = host; mcc = pmcc; mnc = pmnc; lac = plac; cid = pcid; cellInfo = pinfo;}

	@Override
	public final void run() {
		HttpURLConnection mcon = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			URL murl = new URL(ct.mmapUrl);
			mcon = (HttpURLConnection) murl.openConnection();
			mcon.setConnectTimeout(5000);		/* Short timeouts for connection and reading */
			mcon.setReadTimeout(8000);
			// Output must be enabled before connect(), and the body is written before
			// getInputStream(), which sends the request and waits for the reply.
			mcon.setRequestMethod("POST");
			mcon.setDoOutput(true);
			mcon.setDoInput(true);
			mcon.connect();
			out = mcon.getOutputStream();
			ct.writeMmapData(out, mcc, mnc, lac, cid, cellInfo);
			in = mcon.getInputStream();
			ct.mmapStatus = ct.readMmapData(in);
		}
		catch (SocketTimeoutException se) {
			ct.mmapStatus = -2;
			Log.e("mmapRequest","HTTP MMAP socket timeout exception " + se);
		}
		catch (MalformedURLException e) {
			ct.mmapStatus = -3;
			Log.e("mmapRequest","HTTP MMAP malformed URL exception " + e);
		}
		catch (ProtocolException e) {
			ct.mmapStatus = -4;
			Log.e("mmapRequest","HTTP MMAP protocol exception " + e);
		}
		catch (IOException e) {
			ct.mmapStatus = -5;
			Log.e("mmapRequest","HTTP MMAP I/O exception " + e);
		}
		finally {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
				if(mcon != null) mcon.disconnect();
			}
			catch (IOException e) {
				Log.e("mmapRequest","HTTP MMAP closing exception " + e);
			}
			ct.handler.post(new MmapCallbackTask(this, cellInfo));
		}
	}
}
