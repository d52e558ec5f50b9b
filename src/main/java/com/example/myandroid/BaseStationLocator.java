package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Looks up a coordinate for a cell by MCC, MNC and CID from a comma-separated file of base
 * stations, loaded lazily on the first call.
 */
public final class BaseStationLocator {
	private String baseFileName;
	private BaseStation[] stations = null;
	private BaseStationIndex stationIndex = null;
	/**
	 * -1 means the file has not been read yet; 0 means it was read but gave no usable entries, and
	 * it is never read again after that.
	 */
	private int stationCount = -1;
	
	public BaseStationLocator(String basename) {
		baseFileName = basename;
		stationCount = -1;
	}
	
	public final int getStationCount() {
		return stationCount;
	}
	
	/**
	 * Returns (0.0, 0.0) when the file is empty or missing or no entry matches, so callers cannot
	 * tell that apart from a real location at 0,0.
	 */
	public final Pair locate(int mcc, int mnc, int cid) {
		int nBaseStations = 0;
		if (BaseStation.debugLog) Log.w("findCoordinate", mcc+":"+mnc+":"+cid+" nBaseStations "+stationCount+" baseFileName "+baseFileName);

		if (stationCount < 0) {
			Log.v("readBaseStations", "Trying to read base stations in file "+baseFileName);

			// The first pass only counts data lines of two or more characters, so the array can be
			// sized before parsing.
			nBaseStations = loadStations(false);		/* ask how many entries in file */
			if (nBaseStations != 0) {
				Log.v("readBaseStations", "Allocation for "+nBaseStations*3+" base stations");
				// Three slots per counted line, because one multisector line expands to three
				// entries; e.g. 100 lines give an array of 300.
				stations = new BaseStation[nBaseStations*3];
				nBaseStations = loadStations(true);		/* read base stations */
				Log.v("readBaseStations", "Managed to read "+nBaseStations+" base station entries");
			}
			// The second pass returns the number of entries actually stored, which can be lower
			// than the slots when lines fail to parse.
			stationCount = nBaseStations;

			if (stationCount > 0){
				stationIndex = new BaseStationIndex(stations);   /* initialize index */
				// Setting the count sorts the first stationCount entries, which binary search in
				// findMatch relies on.
				stationIndex.setCount(stationCount);	/* sort based on MCC, MNC and CID */
				if (BaseStation.debugLog) Log.i("findCoordinates", "Read "+stationIndex.getCount()+" known base stations");
			}
		}

		if(stationCount == 0)
			return Pair.create(0.0,0.0);
		else {
			BaseStation targetBS = new BaseStation(mcc, mnc, cid, 0.0, 0.0);   /* target base station */
			int x = stationIndex.findMatch(targetBS);  /* look for matching entry */
			if( x < 0 )
				return Pair.create(0.0,0.0);
			else
				return stationIndex.getLocation(x);   /* get location of matching entry */
		}
	}
	
	/* Loads base station data from file. First call with allocate = false to find the number of entries.
	 * Allocate memory for stations[], then call it again with allocate = true to read the base station data.
	 */
	
	private int loadStations(boolean allocate) {
		/*
		 * If doing a second pass, but base station array is not allocated, return immediately
		 */
		if( allocate && (stations == null))
			return 0;

		if(CellTracker.appDir == null)
			CellTracker.appDir = CellTracker.makeAppDir();

		Log.i("readBaseStationFile","fAppDir "+CellTracker.appDir+" baseFileName "+baseFileName);
		File bsf = new File(CellTracker.appDir, baseFileName);

		FileInputStream bsis;
		try {
			bsis = new FileInputStream(bsf);
		} catch (FileNotFoundException e) {
			/* Requesting a non-existing base station file is OK, just report it */
			Log.e("readBaseStationFile","File "+baseFileName+" not found");
			return 0;
		}

		InputStreamReader is = new InputStreamReader(bsis);
		BufferedReader br = new BufferedReader(is);
		String rline;

		int pc = 0;
		try {
			/* Skip header line */
			rline = br.readLine();
			while (rline != null) {     // reads a line
				rline = br.readLine();
				if (rline != null) {
					if (rline.length() >= 2) {      // valid length
						if (allocate) {
							pc += scanStationLine(rline, pc);   		// read of base station data in second pass
						}
						else
							pc++;       // one more entry found in first pass
					}
				}
			}
			br.close();
		}
		catch (java.io.IOException e) {
			Log.e("readBaseStationFile","I/O exception "+e);
		}
		// The first pass counts lines and the second pass counts stored entries; an I/O error
		// returns whatever was counted up to that point.
		return pc;
	}


	/**
	 * Parses one line "mcc, mnc, bid, lat, lon[, bstep]" into stations starting at bsp and returns
	 * how many entries it wrote (0, 1 or 3).
	 */
	private int scanStationLine(String rline, int bsp) {
		// Commas with any whitespace around them act as separators.
		String[] parameters = rline.split("\\s*,\\s*");
		int bstep = 0;
		if(parameters.length < 5){			/* In base station files, each line should have at least 5 parameters */
			Log.e("scanBaseStationLine","Too few parameters ("+parameters.length+") in "+rline);
			return 0;
		}
		else {
			try {
				int mcc = Integer.parseInt(parameters[0]);
				int mnc = Integer.parseInt(parameters[1]);
				int bid = Integer.parseInt(parameters[2]);
				double lat = Double.parseDouble(parameters[3]);
				double lon = Double.parseDouble(parameters[4]);
				if( parameters.length > 5 ){			/* If parameter 6 exists, read bstep */
					try{
						// A sixth field that is not a number is treated as 0, so the line becomes
						// a single station.
						bstep = Integer.parseInt(parameters[5]);
					}
					catch(NumberFormatException nfe){
						bstep = 0;
					}
				}

				if(bstep > 0) {			/* For multisector base stations... */
					// This only logs the value; the three entries are still created.
					if((bid / bstep) % 16 != 1 )		/* Warn for bad BID values */
						Log.e("scanBaseStationLine","Bad BID "+bid+" for bstep "+bstep);
					for(int i = 0; i < 3; i++){		/* Create 3 uniform entries for base station locator */
						// The sectors get CIDs bid, bid+bstep and bid+2*bstep at the same
						// position; e.g. bid 17, bstep 1 gives 17, 18, 19.
						stations[bsp+i] = new BaseStation(mcc, mnc, bid+i*bstep, lat, lon);
					}
					return 3;		/* Return 3 new entries in station array */
				}
				else {			/* Isolated base station */
					stations[bsp] = new BaseStation(mcc, mnc, bid, lat, lon);
					return 1;
				}

			}
			catch (NumberFormatException e ) {
				Log.e("scanBaseStationLine","Unable to parse "+rline+e);
				return 0;
			}
			catch (ArrayIndexOutOfBoundsException e ) {
				Log.e("scanBaseStationLine","ArrayIndexOutOfBounds "+rline+e);
				return 0;
			}
		}
	}
}
