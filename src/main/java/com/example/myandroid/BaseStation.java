package com.example.myandroid;

/**
 * One entry of the base station table: MCC, MNC and cell id (for CDMA: SID, NID and BID) with the
 * station's position in degrees.
 */
public final class BaseStation {
	/**
	 * Only read as a static flag; changing it affects every instance at once.
	 */
	static boolean debugLog = false;  // set this false for production use

	final int mcc;
	final int mnc;
	final int cid;
	final double lat;
	final double lon;

	/**
	 * All fields are final, so an entry cannot change once it is constructed.
	 */
	BaseStation(int mcc, int mnc, int cid, double lat, double lon) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.cid = cid;
		this.lat = lat;
		this.lon = lon;
	}
}
