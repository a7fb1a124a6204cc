/*
 * Lets the user pick a location on an AMap map and hands it back to the calling activity as a
 * result intent of address parts and coordinates. The starting point comes either from intent
 * extras or from a locator that races a 15-second countdown. A worker thread reverse-geocodes that
 * point through Google's geocoding web service, and the main-thread handler then draws a marker
 * with an address bubble. A polling runnable watches SystemConfig.isMapClicked and opens a list of
 * addresses to choose from; a typed address is forward-geocoded instead. Values travel between
 * these steps through SystemConfig's static fields and the lat/lon fields, and each confirmed
 * choice, like the back key, ends in sendValue.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.google.gson.Gson;
import com.fennozo.ematchbiz.map.util.AddressComponents;
import com.fennozo.ematchbiz.map.util.BestProviderLocator;
import com.fennozo.ematchbiz.map.util.MyItemizedOverlay;
import com.fennozo.ematchbiz.map.util.Result;
import com.fennozo.ematchbiz.map.util.TestResult;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShowMap1Activity extends MapActivity {
	/**
	 * Bubble view that showLocation adds to the map and setvaluepop positions; it is null until
	 * the first showLocation call.
	 */
	private View mapPopView;
	private MapView mapView;
	/**
	 * Replaced by setView each time the manual-input dialog opens; confirmClickListener reads the
	 * text typed into it.
	 */
	EditText locationinput;
	private List<GeoPoint> updatePoints = new ArrayList<GeoPoint>();

	private List<Overlay> mapOverlays;

	private BestProviderLocator mBestProviderLocator;
	private ProgressDialog pd;
	/**
	 * Degrees as doubles, filled from extras, the locator, a geocode result or SystemConfig's
	 * microdegree values; sendValue formats them into the result.
	 */
	private double lat;// 纬度
	private double lon;// 经度

	private List<AddressComponents> addressComponents;

	/**
	 * Parsed results of the latest geocode call; null when the response was empty or could not be
	 * parsed.
	 */
	private List<Result> results;

	/**
	 * Countdown for the current locate attempt; closeGPS and onDestroy cancel it.
	 */
	private MyCount mc;

	/**
	 * getClickAddress compares these with Arrays.equals, so a component matches only when its
	 * types hold exactly these entries in this order. For example {"locality","political"} fills
	 * city, while {"political","locality"} matches nothing.
	 */
	private String lev1[] = { "administrative_area_level_1", "political" };
	private String lev2[] = { "locality", "political" };
	private String lev3[] = { "sublocality", "political" };
	private String lev4[] = { "route" };
	private String lev5[] = { "street_number" };

	// Polls until the map has been clicked, then shows the address list
	Runnable waitrRunnable = new Runnable() {

		public void run() {
			if (SystemConfig.isMapClicked == false) {
				// While no click is flagged, this re-posts itself every 100 ms, so the main
				// looper keeps polling until onDestroy removes it.
				cycleHandler.postDelayed(waitrRunnable, 100);
			} else if (SystemConfig.isMapClicked) {
				showLocList();// 显示位置列表
				SystemConfig.isMapClicked = false;
				// The flag is cleared and polling restarts almost at once, so a later click opens
				// a new list.
				cycleHandler.postDelayed(waitrRunnable, 1);
			}
		}
	};
	/**
	 * Created on the main thread along with the activity, so waitrRunnable and the dialogs it
	 * opens run on the UI thread.
	 */
	Handler cycleHandler = new Handler();

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showmap);
		setView();
		// Polling starts first; isBizLocEmpty then either draws the passed-in location or starts
		// locating the device.
		cycleHandler.post(waitrRunnable);
		isBizLocEmpty();

	}

	@Override
	protected void onDestroy() {
		// 停止轮询、计时和定位
		cycleHandler.removeCallbacks(waitrRunnable);
		if (mc != null) {
			mc.cancel();
		}
		if (mBestProviderLocator != null) {
			mBestProviderLocator.stopLocate();
		}
		super.onDestroy();
	}

	public void setView() {
		locationinput = new EditText(this);
		locationinput.setHint(R.string.locationdemo);
	}

	/**
	 * Extras mean the caller already has a location. Keys "X" and "Y" hold latitude and longitude,
	 * and a missing number reads as 0.0. Message 17 draws it with no network lookup. Without
	 * extras the device is located instead.
	 */
	public void isBizLocEmpty() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			lat = bundle.getDouble("X");
			lon = bundle.getDouble("Y");
			SystemConfig.fulladdress = bundle.getString("BIZLOC");
			SystemConfig.province = bundle.getString("province");
			SystemConfig.city = bundle.getString("city");
			SystemConfig.district = bundle.getString("district");
			SystemConfig.street = bundle.getString("address");
			handler.sendEmptyMessage(17);
		} else {
			startGps();
		}

	}

	public  void showLocation() {
		// Once a list entry has been confirmed, SystemConfig's float microdegrees override the
		// fields. For example 31230400f / 1e6f gives 31.2304f, which convertFloat widens to a
		// double.
		if (SystemConfig.isMapPointUpdate) {
			lat = convertFloat(SystemConfig.lat / 1e6f);
			lon = convertFloat(SystemConfig.lon / 1e6f);
		}

		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		mapView.setTraffic(true);
		mapView.setSatellite(false);

		mapOverlays = mapView.getOverlays();
		mapView.getController().setZoom(18);

		// GeoPoint takes integer microdegrees: 31.2304 becomes 31230400, with the cast truncating
		// toward zero.
		GeoPoint gpoint = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
		// 采用自定义的Drawable
		Drawable drawale = getResources().getDrawable(R.drawable.icon_loc_light);
		// A Drawable's bounds start empty, so without this the marker would be drawn with no size.
		drawale.setBounds(0, 0, drawale.getIntrinsicWidth(), drawale.getIntrinsicHeight());

		updatePoints.add(gpoint);

		// Each call adds another bubble view and marker overlay; startGps clears the overlays and
		// hides the bubble before a new attempt.
		mapPopView = View.inflate(this, R.layout.map_popview, null);
		mapView.addView(mapPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));

		// The snippet is the current fulladdress, which setvaluepop puts into the bubble text.
		OverlayItem overlayitem = new OverlayItem(gpoint, null, SystemConfig.fulladdress);
		// 使用了自定义的ItemizedOverlay
		MyItemizedOverlay iconOverlay = new MyItemizedOverlay(drawale, this);
		iconOverlay.addOverlay(overlayitem);
		// setvaluepop reads and updates mapPopView's MapView layout params, so the bubble must
		// already be added to the map.
		setvaluepop(overlayitem);
		mapOverlays.add(iconOverlay);
		iconOverlay.setOnFocusChangeListener(onFocusChangeListener);

		mapView.getController().animateTo(gpoint);
	}

	public void showLocList() {
		addressList = getAddress();
		// The dialog and selectLocListener index into addresses. Their order must match the list shown.
		addresses = new String[addressList.size()];
		addressList.toArray(addresses);
		// No dialog is built once the activity is finishing.
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.current_location))
					.setIcon(android.R.drawable.btn_star_big_off)
					.setSingleChoiceItems(addresses, 0, selectLocListener)
					.setPositiveButton(getString(R.string.manual_input_location),
							writeLocListener).setNegativeButton(getString(R.string.cancel), null)
					.show();

		}
	}

	public List<String> addressList;
	public String addresses[];

	public List<String> getAddress() {
		List<String> arrayList = new ArrayList<String>();
		// This reads the shared SystemConfig.results, not the results field filled by the
		// geocoding calls here; it is null when the tap's lookup failed. Text from the postal-code
		// marker onward is cut off.
		for (int i = 0; SystemConfig.results != null && i < SystemConfig.results.size(); i++) {
			String addr = SystemConfig.results.get(i).getFormate_address().trim();
			// Only the text before the first marker is kept; an address without the marker is kept
			// whole.
			if (addr.contains("邮政编码")) {
				addr = addr.substring(0, addr.indexOf("邮政编码"));
			}
			arrayList.add(addr);
		}

		return arrayList;
	}

	public void sendValue() {
		// Eight fraction digits, so 31.2304 is returned as "31.23040000".
		DecimalFormat df = new DecimalFormat("0.00000000");

		Intent intent = new Intent();
		intent.putExtra("fulladdress", SystemConfig.fulladdress);

		intent.putExtra("province", SystemConfig.province);
		intent.putExtra("city", SystemConfig.city);
		intent.putExtra("district", SystemConfig.district);
		intent.putExtra("address", SystemConfig.street);
		// Coordinates go back as strings under lowercase "x" and "y", unlike the double extras "X"
		// and "Y" that isBizLocEmpty reads.
		intent.putExtra("x", df.format(lat));
		intent.putExtra("y", df.format(lon));
		setResult(Activity.RESULT_OK, intent);
		// finish ends the screen, so every caller of sendValue leaves the activity with RESULT_OK.
		finish();
	}

	public void back(View v) {
		sendValue();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			sendValue();
			break;

		default:
			break;
		}
		// The back key returns the current values and finishes; false is returned for every key,
		// so no key is reported as handled here.
		return false;
	}

	/**
	 * Runs on a worker thread and blocks on two HTTP requests. If UTF-8 encoding throws, the raw
	 * text goes into the query.
	 */
	public void getXYfromAddress(String fulladdress) {
		String encodedAddress = fulladdress;
		try {
			encodedAddress = URLEncoder.encode(fulladdress, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = "http://maps.google.com/maps/api/geocode/json?address=" + encodedAddress
		+ "&sensor=false";
		HttpClient client = new DefaultHttpClient();
		String reponsedate = "";
		HttpGet request = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(request);
			HttpEntity respEntity = response.getEntity();
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(
					respEntity.getContent()));
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				// Lines are joined without separators, which is harmless for JSON; a failed
				// request leaves the string empty.
				reponsedate = reponsedate + line;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		TestResult testResult = gson.fromJson(reponsedate, TestResult.class);
		// 请求失败时响应为空，Gson返回null
		results = testResult == null ? null : testResult.getResults();
		// With no results, lat and lon keep their previous values and are reverse-geocoded as they
		// stand.
		if(results != null && results.size()!=0){
			lat = results.get(0).getGeometry().getLocation().getLat();
			lon = results.get(0).getGeometry().getLocation().getLng();

		}
		// Both HTTP requests run on the calling thread, a worker started by the dialog click.
		getClickAddress(lat, lon);
	}

	public void updateLoc(View v) {
		startGps();
	}

	private void startGps() {
		if (mapOverlays != null) {
			mapOverlays.clear();
		}
		if (mapPopView != null) {
			mapPopView.setVisibility(View.GONE);
		}
		// The dialog is cancelable, but cancelling it only hides it; the locator and countdown
		// keep running.
		pd = ProgressDialog.show(this, null, getString(R.string.locating), true, true);
		// Runs 15000 ms and ticks every 1000 ms; unless closeGPS cancels it first, onFinish
		// reports failure.
		mc = new MyCount(15000, 1000);
		mc.start();
		mBestProviderLocator = new BestProviderLocator(getApplicationContext(), onLocatedListener);
		mBestProviderLocator.startLocate();
	}

	BestProviderLocator.OnLocatedListener onLocatedListener = new BestProviderLocator.OnLocatedListener() {

		public void onLocatedSuccess(Location location) {
			// A null location is ignored, so the countdown keeps running and may still report
			// failure.
			if (location != null) {
				// SystemConfig.lat/lon are stored as millionths of a degree, as a map tap stores them.
				SystemConfig.lat = (float) (location.getLatitude() * 1e6);
				SystemConfig.lon = (float) (location.getLongitude() * 1e6);
				lat = location.getLatitude();
				lon = location.getLongitude();
				// The lookup runs off the main thread, and message 17 is sent only after it, so
				// the marker snippet shows the new fulladdress.
				new Thread() {
					public void run() {
						getClickAddress(lat, lon);
						handler.sendEmptyMessage(17);
					}
				}.start();
				// Stops the countdown, so onFinish cannot report failure after this success.
				closeGPS();
			}

		}

		@Override
		public void onLocatedFailed() {
		}
	};

	private class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 计时完毕时触发
		@Override
		public void onFinish() {
			closeGPS();
			handler.sendEmptyMessage(16);

		}

		// 计时过程显示
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division, so 14500 ms left is logged as 14 seconds.
			System.out.println("还有" + millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Worker threads and the timer send these codes so UI work runs on the main thread: 16 shows
	 * the failure dialog, 17 draws the location and 18 returns the result.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				showFailedGpsInfo();
				break;

			case 17:
				showLocation();
				break;

			case 18:
				sendValue();
				break;
			}
		}
	};

	private class FialedGpsListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int whichButton) {
			startGps();
		}
	}

	DialogInterface.OnClickListener selectLocListener = new DialogInterface.OnClickListener() {
		
		// ID indexes addresses, which matches the list order. The coordinates returned come from
		// SystemConfig.lat/lon whatever entry is chosen, so entries differ only in address text.
		public void onClick(final DialogInterface dialog, final int ID) {
			new AlertDialog.Builder(ShowMap1Activity.this)
					.setTitle(getString(R.string.tip))
					.setIcon(android.R.drawable.btn_star_big_off)
					.setMessage(getString(R.string.your_location) + addresses[ID] + "\n")
					.setPositiveButton(getString(R.string.affirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									pd = ProgressDialog.show(ShowMap1Activity.this, null,
											getString(R.string.locating), true, true);
									pd.show();
									SystemConfig.fulladdress = addresses[ID];
									// Stays set afterwards, so later showLocation calls take
									// SystemConfig's coordinates.
									SystemConfig.isMapPointUpdate = true;
									lat = convertFloat(SystemConfig.lat / 1e6f);
									lon = convertFloat(SystemConfig.lon / 1e6f);
									sendValue();
									pd.cancel();
								}
							}).setNegativeButton(getString(R.string.cancel), null).show();
			 // Closes the list as soon as the confirmation dialog opens.
			 dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener writeLocListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// 每次打开输入框都用新的EditText，旧的还挂在上一个对话框里
			setView();
			// First step of manual entry: input dialog, then an echo for confirmation, then
			// geocoding in confirmClickListener.
			new AlertDialog.Builder(ShowMap1Activity.this)
					.setTitle(getString(R.string.input_location))
					.setIcon(android.R.drawable.btn_star_big_off).setView(locationinput)
					.setPositiveButton(getString(R.string.affirm), writeContentListener)
					.setNegativeButton(getString(R.string.cancel), null).show();
		}
	};

	DialogInterface.OnClickListener writeContentListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			new AlertDialog.Builder(ShowMap1Activity.this)
					.setTitle(getString(R.string.affirm))
					.setIcon(android.R.drawable.btn_star_big_off)
					.setMessage(
							getString(R.string.your_location)
									+ locationinput.getText().toString() + "\n")
					.setPositiveButton(getString(R.string.yes), confirmClickListener)
					.setNegativeButton(getString(R.string.no), null).show();
		}

	};

	DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Each input dialog gets a new EditText, so the text is the one typed in that dialog.
			SystemConfig.fulladdress = locationinput.getText().toString();
			// Both lookups block, so they run on a worker; message 18 returns the result on the
			// main thread after they finish.
			new Thread() {
				public void run() {
					getXYfromAddress(SystemConfig.fulladdress);
					handler.sendEmptyMessage(18);
				}
			}.start();
		}
	};

	/**
	 * Returns whatever SystemConfig and lat/lon hold at this moment, with no new lookup.
	 */
	DialogInterface.OnClickListener useCurrLocListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			sendValue();
		}
	};

	public void showFailedGpsInfo() {
		closeGPS();
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(getResources().getString(R.string.point_out))
				.setIcon(getResources().getDrawable(R.drawable.about))
				.setMessage(getResources().getString(R.string.failed_to_locate))
				.setPositiveButton(getResources().getString(R.string.retry),
						new FialedGpsListener())
				.setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}

	/**
	 * Called on the success, timeout and failure paths. pd must already have been created by
	 * startGps, and every caller shown runs after it.
	 */
	private void closeGPS() {
		if (mBestProviderLocator != null) {
			mBestProviderLocator.stopLocate();
		}
		if (mc != null) {
			mc.cancel();
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		System.out.println("isGpsEnabled(getApplicationContext()):"
				+ isGpsEnabled(getApplicationContext()));
		// The user's GPS setting is left as it is; only this screen's locating stops above.
	}

	/**
	 * LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names; "network,gps" gives
	 * true and a null setting gives false.
	 */
	public boolean isGpsEnabled(Context context) {
		String gpsStatus = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		Log.v("GPS", String.valueOf(gpsStatus));
		if (gpsStatus != null) {
			return gpsStatus.contains("gps");
		} else
			return false;
	}

	public void setBizloc(View v) {
		if (!isFinishing()) {
			// Shows the current address, or a hint when none is set yet, and offers manual input
			// or returning the current values.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.set_location))
					.setIcon(android.R.drawable.btn_star_big_off)
					.setMessage(
							SystemConfig.fulladdress == null ? getString(R.string.set_location_tips)
									: SystemConfig.fulladdress)
					.setPositiveButton(getString(R.string.inputcont), writeLocListener)
					.setNegativeButton(getString(R.string.use_curr_loc), useCurrLocListener)
					.show();

		}
	}

	private final ItemizedOverlay.OnFocusChangeListener onFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {

			// The bubble is hidden first; setvaluepop ignores null, so losing focus leaves it
			// hidden.
			if (mapPopView != null)
				mapPopView.setVisibility(View.GONE);

			setvaluepop(newFocus);

		}

	};

	public void setvaluepop(OverlayItem overlayItem) {
		if (overlayItem != null) {

			MapView.LayoutParams geoLP = (MapView.LayoutParams) mapPopView.getLayoutParams();
			// The bubble moves to the item's geographic point, bottom-centre aligned as set in
			// showLocation.
			geoLP.point = overlayItem.getPoint();

			TextView desc = (TextView) mapPopView.findViewById(R.id.map_bubbleText);
			// With a null snippet the text view is hidden, leaving the bubble without text.
			if (overlayItem.getSnippet() == null) {
				desc.setVisibility(View.GONE);
			} else {
				desc.setVisibility(View.VISIBLE);

				desc.setText(overlayItem.getSnippet());
			}

			mapView.updateViewLayout(mapPopView, geoLP);
			mapPopView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Blocking reverse geocode, called only from worker threads. The doubles are concatenated as
	 * text, e.g. "31.2304,121.4737".
	 */
	public void getClickAddress(Double lat, Double lon) {
		String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lon
				+ "&sensor=false&language=zh-CN";
		HttpClient client = new DefaultHttpClient();
		String reponsedate = "";
		HttpGet request = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(request);
			HttpEntity respEntity = response.getEntity();
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(
					respEntity.getContent()));
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				reponsedate = reponsedate + line;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Gson gson = new Gson();
		TestResult testResult = gson.fromJson(reponsedate, TestResult.class);
		// 请求失败时响应为空，Gson返回null
		results = testResult == null ? null : testResult.getResults();
		// Only the first result's components are read, and any level with no matching component
		// keeps its earlier SystemConfig value, which may come from a previous location.
		if (results != null && !results.isEmpty()) {
			SystemConfig.fulladdress = results.get(0).getFormate_address();
			if (SystemConfig.fulladdress.contains("邮政编码")) {
				SystemConfig.fulladdress = SystemConfig.fulladdress.substring(0,
						SystemConfig.fulladdress.indexOf("邮政编码"));
			}
			addressComponents = results.get(0).getAddress_components();

			for (int i = 0; i < addressComponents.size(); i++) {
				if (Arrays.equals(lev1, addressComponents.get(i).getTypes())) {
					SystemConfig.province = addressComponents.get(i).getShort_name();
				}
				if (Arrays.equals(lev2, addressComponents.get(i).getTypes())) {
					SystemConfig.city = addressComponents.get(i).getShort_name();
				}
				if (Arrays.equals(lev3, addressComponents.get(i).getTypes())) {
					SystemConfig.district = addressComponents.get(i).getShort_name();
				}
				if (Arrays.equals(lev4, addressComponents.get(i).getTypes())) {
					SystemConfig.street = addressComponents.get(i).getShort_name();
				}
				if (Arrays.equals(lev5, addressComponents.get(i).getTypes())) {
					SystemConfig.streetNumber = addressComponents.get(i).getShort_name();
				}
			}
		}

		System.out.println(SystemConfig.fulladdress + "\n");
		System.out.println(SystemConfig.province + "\n");
		System.out.println(SystemConfig.city + "\n");
		System.out.println(SystemConfig.district + "\n");
		System.out.println(SystemConfig.street + "\n");
		System.out.println(SystemConfig.streetNumber + "\n");
	}

	public double convertFloat(float num) {
		// Going through the float's shortest decimal string drops binary noise: a float printed as
		// 31.2304 becomes the double 31.2304 rather than its exact binary value with extra digits.
		BigDecimal blat = new BigDecimal(Float.toString(num));
		return blat.doubleValue();

	}

}
