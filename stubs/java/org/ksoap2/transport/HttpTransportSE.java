// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: posts the envelope over
// HttpURLConnection (SOAP 1.1) and lets the envelope read the reply.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	/** Set by callers as in ksoap2; this stand-in keeps no request or response dumps. */
	public boolean debug;
	protected String url;
	protected int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** A reply with HTTP status 200, or 500 carrying a Fault, is parsed into the envelope. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(bos, "UTF-8");
		envelope.write(w);
		w.flush();
		byte[] request = bos.toByteArray();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();

			int status = conn.getResponseCode();
			InputStream is = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			if ((status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) || is == null) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
			try {
				envelope.parse(is);
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
