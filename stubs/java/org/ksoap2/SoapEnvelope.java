// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (a SOAP 1.1 envelope): writes the request
// envelope as ksoap2 does and reads the reply's Body.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapEnvelope {

	public static final int VER11 = 110;

	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public Object bodyOut;
	/** After parse: a SoapFault, the text of the response element's first child, or null. */
	public Object bodyIn;
	public int version;

	public SoapEnvelope(int version) {
		// The version is stored but never read here, so the envelope always uses the SOAP 1.1
		// namespace, whereas ksoap2 switches namespaces for VER12.
		this.version = version;
	}

	/** Writes the envelope with prefixes i, d, c and v, without an XML declaration. */
	public void write(Writer w) throws IOException {
		w.write("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"" + XSD + "\" xmlns:c=\"" + ENC
				+ "\" xmlns:v=\"" + ENV + "\">");
		w.write("<v:Header />");
		w.write("<v:Body>");
		writeBody(w);
		w.write("</v:Body></v:Envelope>");
	}

	protected void writeBody(Writer w) throws IOException {
	}

	protected static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads the reply: a Fault becomes a SoapFault in bodyIn, otherwise the response's first child's text. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		bodyIn = null;
		nextElement(p);
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (nextElement(p) == XmlPullParser.START_TAG && !"Body".equals(p.getName())) {
			text(p); // skips the Header
		}
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		if (nextElement(p) != XmlPullParser.START_TAG) {
			return;
		}
		// Only faultcode and faultstring are read, while ksoap2 also reads faultactor and detail.
		if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
			String code = null;
			String string = null;
			while (nextElement(p) == XmlPullParser.START_TAG) {
				String name = p.getName();
				String value = text(p);
				if ("faultcode".equals(name)) {
					code = value;
				} else if ("faultstring".equals(name)) {
					string = value;
				}
			}
			bodyIn = new SoapFault(code, string);
			return;
		}
		if (nextElement(p) == XmlPullParser.START_TAG) {
			// This is the element's text with any nested markup flattened, where ksoap2's
			// serialization envelope gives a SoapPrimitive or SoapObject instead.
			bodyIn = text(p);
		}
	}

	/** Moves to the next start or end tag, passing over text. */
	private static int nextElement(XmlPullParser p) throws IOException, XmlPullParserException {
		int type;
		do {
			type = p.next();
		} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG
				&& type != XmlPullParser.END_DOCUMENT);
		if (type == XmlPullParser.END_DOCUMENT) {
			throw new XmlPullParserException("unexpected end of document", p, null);
		}
		return type;
	}

	/** From a start tag, returns all text inside the element and stops on its end tag. */
	private static String text(XmlPullParser p) throws IOException, XmlPullParserException {
		int depth = p.getDepth();
		StringBuilder sb = new StringBuilder();
		while (true) {
			int type = p.next();
			if (type == XmlPullParser.END_TAG && p.getDepth() == depth) {
				return sb.toString();
			}
			if (type == XmlPullParser.TEXT) {
				sb.append(p.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", p, null);
			}
		}
	}
}
