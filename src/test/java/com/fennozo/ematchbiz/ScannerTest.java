/*
 * Checks the QR scanner end to end under Robolectric. The test reads the screen's camera and draws
 * a QR code at the preview size into an NV21 frame. It hands the frame to the camera's preview
 * callback, then waits for the screen to finish after it saved the decoded text under scanResult.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner that the service tab opens (CaptureActivity1). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestBase {

	@Test
	public void scannerStoresTheTextOfAQrCodeInTheCameraPreview() throws Exception {
		CaptureActivity1 capture = Robolectric.buildActivity(CaptureActivity1.class).setup().get();
		// Reads the private camera field, as the frame must go to the Camera whose preview
		// callback the screen registered.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an NV21 frame: the luminance plane (the code drawn black on white), then neutral chroma
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 in every byte, then the luma part is overwritten; for a 640x480 preview the frame is
		// 640*480*3/2 = 460800 bytes.
		Arrays.fill(frame, (byte) 128);
		// The code is scaled to fill the whole frame, so each module covers many pixels.
		BitMatrix qr = new QRCodeWriter().encode("i4-scan-0042", BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luma 0 and light ones 255; bit (x, y) goes to index y *
				// width + x.
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(capture::isFinishing);
		assertEquals("i4-scan-0042", prefs().getString("scanResult", null));
	}
}
