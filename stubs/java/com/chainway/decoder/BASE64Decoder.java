// Stand-in for com.chainway.decoder.BASE64Decoder (a vendor copy of sun.misc.BASE64Decoder):
// decodeBuffer reads Base64 text, line breaks included.
package com.chainway.decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
