/*
 * Enumerates the conflict-resolution choices, each tied to a string code, and looks a choice up by
 * its code.
 */
package com.dg.gtd.android.commons.sync;

public enum Resolution {

	MostRecentValues("0"), // Default
	LocalValues("1"),
	CloudValues("2");
	
	String code;
	Resolution(String code){
		this.code = code;
	}
	public String code(){return code;}
	public static Resolution getResolution(String code){
		// Unknown or null codes match nothing, so MostRecentValues is returned.
		Resolution resolution = MostRecentValues;
		for(Resolution temp : Resolution.values()){
			if(temp.code().equals(code)){
				resolution = temp;
				break;
			}
		}
		return resolution;
	}
}
