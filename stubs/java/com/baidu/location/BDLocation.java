// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix of the device, with
// its address when the option asked for one.
package com.baidu.location;

public class BDLocation {

	double latitude;
	double longitude;
	float radius;
	String province;
	String city;
	String district;
	String addrStr;

	BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
