/*
 * Shows the camera preview on a SurfaceView and decodes QR codes from preview frames on background
 * threads, with a looping scan-line animation over the preview. The preview starts only when both
 * the camera is open (onResume) and the surface exists (surfaceCreated); whichever of the two
 * happens second calls startPreview. The decoding flag lets one frame at a time be decoded: a
 * failed decode clears it, and a successful one leaves it set so later frames are dropped. The
 * first decoded text is committed under scanResult in the ematch_shared preferences, and then the
 * activity finishes.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * 二维码扫描：解码相机预览帧，扫到后把内容写入ematch_shared的scanResult并关闭，
 * 由ServiceActivity.onResume取走
 */
public class CaptureActivity1 extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private int previewWidth, previewHeight;
	// 正在解码（或已扫到结果）时不再处理新的预览帧
	private volatile boolean decoding;
	/**
	 * Shared by all decode threads; the decoding flag keeps them from overlapping, and decode
	 * resets the reader after every attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture1);

		SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
		holder = preview.getHolder();
		holder.addCallback(this);

		// 扫描线在扫描框内上下移动
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.95f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		findViewById(R.id.capture_scan_line).startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// Rotates only the on-screen preview; the frame bytes passed to onPreviewFrame keep the
		// sensor orientation, so decode reads them unrotated.
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		// decode reads each frame using this size, so it must come from the same parameters the
		// camera uses.
		Camera.Size size = parameters.getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		// surfaceCreated can run while the camera is closed; in that case onResume starts the
		// preview later.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (decoding) {
			return;
		}
		decoding = true;
		// Copied to locals so the thread decodes with the size this frame was taken at.
		final int width = previewWidth;
		final int height = previewHeight;
		new Thread() {
			public void run() {
				final String text = decode(data, width, height);
				if (text == null) {
					// A miss frees the flag so the next preview frame is tried.
					decoding = false;
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						onScanned(text);
					}
				});
			}
		}.start();
	}

	// NV21预览帧的前width*height字节即亮度
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				0, 0, width, height, false);
		try {
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, so no reader state carries into the next
			// frame.
			reader.reset();
		}
	}

	private void onScanned(String text) {
		SharedPreferences shared = getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("scanResult", text);
		editor.commit();
		finish();
	}

}
