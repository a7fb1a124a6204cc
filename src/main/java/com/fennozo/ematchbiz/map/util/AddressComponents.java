/*
 * Gson fills these fields by name, so short_name and types must match the JSON keys; there are no
 * setters.
 */
package com.fennozo.ematchbiz.map.util;

/**
 * 地址解析结果中的一个地址组成部分，由Gson填充
 */
public class AddressComponents {
	private String short_name;
	private String[] types;

	public String getShort_name() {
		return short_name;
	}
	public String[] getTypes() {
		return types;
	}
}
