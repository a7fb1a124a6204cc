/*
 * Keeps map markers for an AMap map view and reverse-geocodes each tapped point. addOverlay
 * appends an item and calls populate so the base class re-reads size and createItem. onTap writes
 * the point into SystemConfig's static fields and starts a thread that queries the Google
 * Geocoding JSON service. That thread parses the reply with Gson and copies province, city,
 * district, street and street number from the first result into SystemConfig, then raises
 * isMapClicked.
 */
package com.fennozo.ematchbiz.map.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.google.gson.Gson;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 自定义图标覆盖物
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
    @SuppressWarnings("unused")
    private Context context;
    private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	/**
	 * Type lists matched against each address component; Arrays.equals needs the same entries in
	 * the same order, so a component typed ["sublocality", "political", "sublocality_level_1"]
	 * does not match lev3.
	 */
	private String lev1[] = {"administrative_area_level_1","political"};
	private String lev2[] = { "locality", "political"};
	private String lev3[] = { "sublocality", "political"};
	private String lev4[] = {"route"};
	private String lev5[] = {"street_number"};
	private List<AddressComponents> addressComponents ;
	

    public MyItemizedOverlay(Drawable defaultMarker, Context context) {
        super(defaultMarker);
        this.context = context;
    }

    public void addOverlay(OverlayItem overlay) {
        overlayItemList.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlayItemList.get(i);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Draw all markers.
        super.draw(canvas, mapView, false);
    }
    
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
    	// Coordinates are stored in micro-degrees (E6). isMapClicked is set only after the address
    	// lookup returns; the lookup runs on a worker thread, not on the UI thread.
    	SystemConfig.lat = p.getLatitudeE6();
		SystemConfig.lon = p.getLongitudeE6();
		new Thread() {
			public void run() {
				// Reads SystemConfig.lat and lon when the thread runs, not values captured at tap
				// time.
				getClickAddress(SystemConfig.lat, SystemConfig.lon);
				SystemConfig.isMapClicked = true;
			}
		}.start();
        return super.onTap(p, mapView);
    }
    
    public void getClickAddress(float latitude, float longitude){
		// E6 integers are scaled back to degrees, e.g. a latitude of 39915000 becomes about
		// 39.915.
		String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+(latitude/1E6F)+","+(longitude/1E6F)+"&sensor=false&language=zh-CN"; 
		HttpClient client = new DefaultHttpClient(); 
		HttpGet get = new HttpGet(url); 
		HttpResponse response; 
		String reponsedate ="";
		try { 
			response = client.execute(get); 
			HttpEntity entity = response.getEntity(); 
			BufferedReader reder = new BufferedReader(new InputStreamReader(entity.getContent())); 
			String line = null; 
			// Lines are joined without separators, which leaves the JSON content intact; if the
			// request throws, the string stays empty.
			while((line=reder.readLine())!=null){ 
				reponsedate+=line; 
			} 
		} catch (ClientProtocolException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		}
		Gson gson = new Gson();
		TestResult result = gson.fromJson(reponsedate, TestResult.class);
		// 请求失败时响应为空，Gson返回null
		SystemConfig.results = result == null ? null : result.getResults();
	
		// Only the first result is used; a SystemConfig field is written only when a component
		// matches, otherwise it keeps whatever value it held before.
		if(SystemConfig.results != null && !SystemConfig.results.isEmpty()){
			addressComponents = SystemConfig.results.get(0).getAddress_components();
			// Each component is tested against all five lists, and a later component of the same
			// type overwrites an earlier one.
			for(int i=0; i<addressComponents.size(); i++){
				if(Arrays.equals(lev1, addressComponents.get(i).getTypes())){
					SystemConfig.province = addressComponents.get(i).getShort_name();
				}
				if(Arrays.equals(lev2, addressComponents.get(i).getTypes())){
					SystemConfig.city = addressComponents.get(i).getShort_name();
				}
				if(Arrays.equals(lev3, addressComponents.get(i).getTypes())){
					SystemConfig.district = addressComponents.get(i).getShort_name();
				}
				if(Arrays.equals(lev4, addressComponents.get(i).getTypes())){
					SystemConfig.street = addressComponents.get(i).getShort_name();
				}
				if(Arrays.equals(lev5, addressComponents.get(i).getTypes())){
					SystemConfig.streetNumber = addressComponents.get(i).getShort_name();
				}
			}
		}
        
        // Logs the fields to standard output; fulladdress is not set in this method.
        System.out.println(SystemConfig.fulladdress+"\n");
        System.out.println(SystemConfig.province+"\n");
        System.out.println(SystemConfig.city+"\n");
        System.out.println(SystemConfig.district+"\n");
        System.out.println(SystemConfig.street+"\n");
        System.out.println(SystemConfig.streetNumber+"\n");
	}
}
