/*
 * Geometry and Location mirror the nested JSON objects so that Gson can fill geometry.location.lat
 * and lng; a missing key leaves an object null or a number at 0. getFormate_address returns
 * formatted_address.
 */
package com.fennozo.ematchbiz.map.util;

import java.util.List;

/**
 * 地址解析返回的一条结果，由Gson填充。Field names are the JSON keys.
 */
public class Result {
	private String formatted_address;
	private List<AddressComponents> address_components;
	private Geometry geometry;

	public String getFormate_address() {
		return formatted_address;
	}
	public List<AddressComponents> getAddress_components() {
		return address_components;
	}
	public Geometry getGeometry() {
		return geometry;
	}

	public static class Geometry {
		private Location location;

		public Location getLocation() {
			return location;
		}
	}

	// 经纬度
	public static class Location {
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}
		public double getLng() {
			return lng;
		}
	}
}
