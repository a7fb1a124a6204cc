// Stand-in for ksoap2-android's org.ksoap2.SoapFault: a SOAP Fault reply, thrown by getResponse().
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike ksoap2's SoapFault, there are no faultcode or faultstring fields, and only the
	 * message keeps them.
	 */
	public SoapFault(String faultcode, String faultstring) {
		super("SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'");
	}
}
