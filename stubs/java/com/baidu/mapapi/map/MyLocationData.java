// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MyLocationData: the device's position as
// the my-location layer shows it.
package com.baidu.mapapi.map;

public class MyLocationData {

	public static class Builder {

		private float accuracy;
		private float direction;
		private double latitude;
		private double longitude;

		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(latitude, longitude, accuracy, direction);
		}
	}

	/**
	 * Package-private here, unlike Baidu's MyLocationData, whose fields are public, so app code
	 * cannot read them.
	 */
	final double latitude;
	final double longitude;
	final float accuracy;
	final float direction;

	MyLocationData(double latitude, double longitude, float accuracy, float direction) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.direction = direction;
	}
}
