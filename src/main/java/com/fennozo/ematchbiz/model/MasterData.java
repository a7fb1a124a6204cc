/*
 * An entry is read as data[i] together with code[i], so both arrays must be set in the same order
 * and with equal length; the class checks none of this.
 */
package com.fennozo.ematchbiz.model;

/**
 * The entries of one master category as two index-aligned arrays: data holds the descriptions
 * shown, code the matching codes. Both stay null until set.
 */
public class MasterData {

	private String[] data;
	private String[] code;

	public String[] getData() {
		return data;
	}
	public void setData(String[] data) {
		this.data = data;
	}
	public String[] getCode() {
		return code;
	}
	public void setCode(String[] code) {
		this.code = code;
	}
}
