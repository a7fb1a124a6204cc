// Stand-in for xUtils 2's com.lidroid.xutils.BitmapUtils: loads an image (an http(s) URL or a file
// path) into an ImageView on a worker thread, with a memory cache and default loading and
// failure images.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Nothing is ever evicted until a clear call, unlike xUtils, whose memory cache is an LRU
	 * cache of bounded size.
	 */
	private final Map<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	/** The address each view is waiting for, so a recycled view only shows its latest image. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	private int loadingImage;
	private int loadFailedImage;
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
		return this;
	}

	public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
		bitmapConfig = config;
		return this;
	}

	public void clearMemoryCache() {
		synchronized (memoryCache) {
			memoryCache.clear();
		}
	}

	/** The stand-in keeps no disk cache, so this empties the memory cache. */
	public void clearCache() {
		clearMemoryCache();
	}

	/** Call on the main thread. */
	public void display(final ImageView container, final String uri) {
		Bitmap cached;
		synchronized (memoryCache) {
			cached = memoryCache.get(uri);
		}
		if (cached != null) {
			pending.remove(container);
			container.setImageBitmap(cached);
			return;
		}
		pending.put(container, uri);
		if (loadingImage != 0) {
			container.setImageResource(loadingImage);
		}
		// Each load starts its own thread, whereas xUtils runs loads on a shared thread pool sized
		// by configThreadPoolSize.
		new Thread() {
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap != null) {
					synchronized (memoryCache) {
						memoryCache.put(uri, bitmap);
					}
				}
				handler.post(new Runnable() {
					public void run() {
						if (uri != pending.get(container)) { // a later display() on this view took over
							return;
						}
						pending.remove(container);
						if (bitmap != null) {
							container.setImageBitmap(bitmap);
						} else if (loadFailedImage != 0) {
							container.setImageResource(loadFailedImage);
						}
					}
				});
			}
		}.start();
	}

	private Bitmap load(String uri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = bitmapConfig;
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			return BitmapFactory.decodeFile(uri, opts);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			try {
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in, null, opts);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
