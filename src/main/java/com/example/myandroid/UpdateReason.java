/*
 * Each constant carries a fixed numeric code, returned by getCode. The codes skip values such as
 * 11 to 14, so they differ from ordinals. A table keyed by code is built when the class loads.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum UpdateReason {
    NOREASON(0), BASE(1), SSI(2), DATA(3), GPS(4), WIFI(5), VLOW(6),
    BLOW(7), BHIGH(8), THIGH(9), NETWORK(10), SAVE(15), EXIT(16),
    CELLINFO(18), RESUME(19), PAUSE(20), DESTROY(21), TOUCH(22);

    private int code;

	public final int getCode() {
		return code;
	}
	
    UpdateReason(int code) {
        this.code = code;
    }
    
	private static final SparseArray<UpdateReason> BY_CODE = new SparseArray<UpdateReason>(23);
	static {
		for (UpdateReason u : EnumSet.allOf(UpdateReason.class)) 
			BY_CODE.put(u.code, u);
	}
	
}
