// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes bodyOut
// (a SoapObject) as a SOAP-encoded element whose properties are all xsd:string.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Writer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	@Override
	protected void writeBody(Writer w) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		w.write("<n0:" + request.name + " id=\"o0\" c:root=\"1\" xmlns:n0=\"" + request.namespace + "\">");
		for (int i = 0; i < request.propertyNames.size(); i++) {
			String name = request.propertyNames.get(i);
			Object value = request.propertyValues.get(i);
			// Every value is sent as d:string text, while ksoap2 types Integer or Boolean values
			// as d:int or d:boolean.
			w.write("<" + name + " i:type=\"d:string\">" + escape(value == null ? "" : value.toString())
					+ "</" + name + ">");
		}
		w.write("</n0:" + request.name + ">");
	}

	/** The text of the response element's first child, or null when it has none. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		return bodyIn;
	}
}
