/*
 * Serializable bean for one carrier. shipperid is an int, so an unset instance reads as id 0 and
 * cannot be told apart from a real carrier with id 0.
 */
package com.fennozo.ematchbiz.model;

import java.io.Serializable;

/**
 * An express carrier: id, name and the code the tracking service knows it by. shipperid starts
 * at 0, the Strings at null.
 */
public class Shipper implements Serializable {

	/**
	 * Fixed serial version; changing the fields without changing this number breaks reading stored
	 * instances.
	 */
	private static final long serialVersionUID = 1L;

	private int shipperid;
	private String shipperName;
	private String shipperCode;

	public int getShipperid() {
		return shipperid;
	}
	public void setShipperid(int shipperid) {
		this.shipperid = shipperid;
	}
	public String getShipperName() {
		return shipperName;
	}
	public void setShipperName(String shipperName) {
		this.shipperName = shipperName;
	}
	public String getShipperCode() {
		return shipperCode;
	}
	public void setShipperCode(String shipperCode) {
		this.shipperCode = shipperCode;
	}
}
