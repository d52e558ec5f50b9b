package com.example.myandroid;

import android.util.Pair;

/**
 * Sorted view over a shared BaseStation array, ordered by MCC, then MNC, then CID; the array is
 * sorted in place.
 */
public final class BaseStationIndex {
	private int count;
	private BaseStation[] stations = null;

	public BaseStationIndex(BaseStation[] table) {
		stations = table;
		count = 0;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * Sets the number of valid leading entries and sorts them; a count of 0 leaves the array
	 * unsorted.
	 */
	public final void setCount(int to) {
		count = to;
		if (stations != null && count != 0) {
			quickSort(0, count-1);			/* quicksort for entries based on MCC, MNC, CID */
		}
	}

	/**
	 * Binary search for an exact MCC/MNC/CID match; returns -1 when there is no exact match.
	 */
	public final int findMatch(BaseStation target) {
		if (stations != null && count != 0) {
			int low = 0;
			int high = count-1;
			int cand = -1;

			while( low <= high ){	/* Binary search */
				cand = (low+high)/2;
				if(compareEntries(target, stations[cand]) > 0 )
					low = cand+1;
				else if(compareEntries(target, stations[cand]) < 0 )
					high = cand-1;
				else
					break;
			}
			if( low > high )		/* No matching entry found */
				return -1;
			else
				return cand;
		}
		else return -1;
	}

	public final Pair getLocation(int i) {
		return Pair.create(stations[i].lat, stations[i].lon);
	}

	/**
	 * Orders by MCC first, then MNC, then CID; returns 0 only when all three are equal.
	 */
	private static int compareEntries(BaseStation x, BaseStation y) {
		
		if(x.mcc < y.mcc)
			return -1;
		else if(x.mcc > y.mcc)
			return 1;
		else {
			if( x.mnc < y.mnc)
				return -1;
			else if( x.mnc > y.mnc)
				return 1;
			else {
				if( x.cid < y.cid)
					return -1;
				else if( x.cid > y.cid)
					return 1;
				else 
					return 0;
			}
		}
	}

	/**
	 * Hoare-style quicksort over [low, high] inclusive. It recurses on the lower part and loops on
	 * the upper part, so the recursion depth grows with the lower partitions only.
	 */
	private void quickSort(int low, int high) {
		while (true) {
			// Get the pivot element from the middle of the list
			BaseStation pivot = stations[low + (high-low)/2];
			int j = high;
			int i = low;

			// Divide into two lists
			while ( i < j ) {
				while (compareEntries(stations[i], pivot) < 0 ) {
					i++;
				}
				while (compareEntries(stations[j], pivot) > 0) {
					j--;
				}

				if (i <= j) {
					BaseStation tmp = stations[i];
					stations[i] = stations[j];
					stations[j] = tmp;
					i++;
					j--;
				}		
			}
			// Recursion on the lower part, iteration on the upper part
			if (low < j) {
				quickSort(low, j);
			}
			if (i >= high) {
				return;
			}
			low = i;
		}
	}
}
