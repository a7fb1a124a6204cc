// Stand-in for com.chainway.decoder.BASE64Encoder (a vendor copy of sun.misc.BASE64Encoder):
// encodeBuffer writes 76-character lines (57 bytes each), each ended by "\n", the last one too.
package com.chainway.decoder;

import java.util.Base64;

public class BASE64Encoder {

	public String encodeBuffer(byte[] buf) {
		if (buf.length == 0) {
			return "";
		}
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(buf) + "\n";
	}
}
