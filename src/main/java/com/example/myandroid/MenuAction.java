/*
 * Menu actions each carry a numeric code. fromCode looks an action up in a table filled once when
 * the class loads, and returns null for an unknown code.
 */
package com.example.myandroid;

import android.util.SparseArray;

import java.util.EnumSet;

public enum MenuAction {
	INULL(0), ISAVE(1), IEXIT(2),		
	IMAPVIEW(3), ISATELLITE(4), ICENTERVIEW(5), IDONTCENTER(6),
	ISMALLSTEP(7), ILARGESTEP(8), ISHORTTIME(9), ILONGTIME(10),
	IAIRPLANE(11), IVERSION(12);
	
	private int code;
	MenuAction(int code) {
		this.code=code;
	}
	public static MenuAction fromCode(int code){
		return BY_CODE.get(code);
	}
	private static final SparseArray<MenuAction> BY_CODE = new SparseArray<MenuAction>(13);
	static {
		for (MenuAction m : EnumSet.allOf(MenuAction.class)) 
			BY_CODE.put(m.code, m);
	}
}
