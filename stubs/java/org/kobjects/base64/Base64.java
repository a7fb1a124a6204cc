// Stand-in for kObjects' org.kobjects.base64.Base64 (shipped with ksoap2): standard Base64 with
// "\r\n" after every 60 characters, and a final "\r\n" when the length is a multiple of 45 bytes.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		String s = java.util.Base64.getMimeEncoder(60, new byte[] { '\r', '\n' }).encodeToString(data);
		if (data.length > 0 && data.length % 45 == 0) {
			s += "\r\n";
		}
		return s;
	}
}
