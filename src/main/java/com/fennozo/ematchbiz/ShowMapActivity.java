/*
 * Shows a map with one draggable marker for a location and hands that location back to the calling
 * screen. If the launching intent carries extras, the marker goes to the X/Y point given; if not,
 * the location client takes one fix, fills the fields and places the marker there. Dragging the
 * marker replaces x/y and starts a reverse geocode, whose callback overwrites province, city,
 * district and address. The marker, the detail button and back() all read those shared fields: the
 * first two show the address in an info window, and back() returns every field to the caller.
 */
package com.fennozo.ematchbiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.amap.mapapi.map.MapActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class ShowMapActivity extends MapActivity {
	
	private LocationClient locationClient = null;
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private GeoCoder mSearch = null;
	private InfoWindow mInfoWindow;
	private Button locDetailBtn;
	private TextView tvDetail;
	private InfoWindow.OnInfoWindowClickListener listener = null;
	private boolean isShowInfo=false;
	private double x;
	private double y;
	private String province;
	private String city;
	private String district;
	private String address;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The map SDK is initialized before setContentView, because the layout inflates a MapView
    	// that needs it.
    	SDKInitializer.initialize(getApplicationContext());
		// A window feature must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.showmap);
    	// initEvent uses mSearch, baiduMap, locationClient and locDetailBtn, so those are created
    	// here first.
    	initViewAndParam();
    	initEvent();
    	Bundle bundle=this.getIntent().getExtras();
		if(bundle != null){
			// x holds latitude and y holds longitude, in the same order as every LatLng(x, y)
			// below. A missing key gives 0.0.
			this.x=bundle.getDouble("X");
			this.y=bundle.getDouble("Y");
			this.address=bundle.getString("BIZLOC");
			this.province = bundle.getString("province");
			this.city = bundle.getString("city");
			this.district = bundle.getString("district");
			reloadView(x, y);
		}else{
			// With no extras, the position comes from myListener, which initEvent has already
			// registered.
			locationClient.start();
		}
    }

    private void initEvent() {
    	/**点marker弹出的对话框*/
    	listener = new InfoWindow.OnInfoWindowClickListener() {
			public void onInfoWindowClick() {
				// Tapping the bubble closes it and resets the flag and label, so the next button
				// press opens it again.
				baiduMap.hideInfoWindow();
				isShowInfo = false;
				locDetailBtn.setText(getString(R.string.show_current_location));
			}
		};
		
		/**地理编码，百度服务器请求监听*/
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener(){
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if(result != null){
					if(result.error==SearchResult.ERRORNO.NO_ERROR){
					}
				}
			}
			
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if(result != null){
					if(result.error==SearchResult.ERRORNO.NO_ERROR){
						ReverseGeoCodeResult.AddressComponent ad = result.getAddressDetail();
						province = ad.province;
						city = ad.city;
						district = ad.district;
						address = result.getAddress();
					}
				}
			}
		});
		
		baiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener(){
			@Override
			public void onMarkerDrag(Marker marker) {
				
			}

			@Override
			public void onMarkerDragEnd(Marker marker) {
				// The new position is stored at once. The address catches up only when the reverse
				// geocode callback returns.
				x=marker.getPosition().latitude;
				y=marker.getPosition().longitude;
				//获得中心点的位置坐标，逆地理编码查询位置详细消息
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(marker.getPosition()));
				
			}

			@Override
			public void onMarkerDragStart(Marker marker) {
				
			}
			
		});

		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			// Each tap builds a new bubble from the current address. The -47 offset lifts it above
			// the marker icon. Returning true consumes the click.
			public boolean onMarkerClick(Marker marker) {
				//点击marker详细信息
				tvDetail=new TextView(getApplicationContext());
				tvDetail.setBackgroundResource(R.drawable.custom_info_bubble);
				tvDetail.setText("位置:"+address);
				LatLng ll = new LatLng(x, y);
				mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(tvDetail), ll, -47, listener);
				baiduMap.showInfoWindow(mInfoWindow);
				isShowInfo = true;
				locDetailBtn.setText(getString(R.string.hide_current_location));
				return true;
			}
		});
		
		//注册监听
		locationClient.registerLocationListener(myListener);

		locDetailBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button toggles the same bubble as a marker tap, with isShowInfo tracking
				// which state is shown.
				if(false == isShowInfo){
					tvDetail=new TextView(getApplicationContext());
					tvDetail.setBackgroundResource(R.drawable.custom_info_bubble);
					tvDetail.setText("位置:"+address);
					LatLng ll = new LatLng(x, y);
					mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(tvDetail), ll, -47, listener);
					baiduMap.showInfoWindow(mInfoWindow);
					locDetailBtn.setText(getString(R.string.hide_current_location));
					isShowInfo = true;
				}else{
					baiduMap.hideInfoWindow();
					isShowInfo = false;
					locDetailBtn.setText(getString(R.string.show_current_location));
				}
			}
		});
	}

	private void initViewAndParam() {
    	mapView = (MapView)findViewById(R.id.mapView);
    	baiduMap = mapView.getMap();
    	// This geocoder is released in onDestroy.
    	mSearch = GeoCoder.newInstance();
    	
    	//初始化定位
    	locationClient = new LocationClient(getApplicationContext());
    	// The options have to be set before locationClient.start(), which needs them.
    	setLocationOption();
    	locDetailBtn = (Button) findViewById(R.id.locDetailBtn);
	}
    			
	/**实现实时位置回调监听*/
	private BDLocationListener myListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// mapView is null after onDestroy, so a fix that arrives late is dropped.
			if (location == null || mapView == null) 
				return;
			//得到定位信息，封装到位置数据类
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			//设置经纬度信息
			baiduMap.setMyLocationData(locData);
			//停止
			locationClient.stop();
			
			x = location.getLatitude();
			y = location.getLongitude();
			province = location.getProvince();
			city = location.getCity();
			district = location.getDistrict();
			address = location.getAddrStr();
			
			// The old marker is cleared and a new one added, so any bubble on screen is treated as
			// closed.
			reloadView(location.getLatitude(),location.getLongitude());
			isShowInfo = false;
			locDetailBtn.setText(getString(R.string.show_current_location));
		}
	};

	/**定位到当前位置*/
    public void location(View view){
    	//开始定位
    	locationClient.start();
    }
    
    /**刷新视图、定位*/
    private void reloadView(double x,double y) {
		//清空地图
		baiduMap.clear();
		//定位地图中心点位置
		LatLng ll = new LatLng(x,y);
		// The map centers on the point at zoom level 16.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 16);
		baiduMap.animateMapStatus(u);
		
		//构建一个BitmapDescriptor对象用于显示位置
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
		//构建MarkerOption，用于显示图层
		OverlayOptions option = new MarkerOptions().position(ll).icon(bitmap).draggable(true);
		//在地图上显示Marker
		baiduMap.addOverlay(option);
	}


	/**
	 * Coordinates are returned as strings built with x+"", so 39.9 becomes "39.9". The result code
	 * is 12.
	 */
	public void back(View view){
		Intent data=new Intent();
		data.putExtra("X", x+"");
		data.putExtra("Y", y+"");
		data.putExtra("province", province);
		data.putExtra("city", city);
		data.putExtra("district", district);
		data.putExtra("address", address);
		this.setResult(12, data);
		finish();
	}
	
	@Override
    protected void onDestroy() {
		mSearch.destroy();
		locationClient.stop();
		// 关闭显示
		baiduMap.setMyLocationEnabled(false);
		super.onDestroy();
		// The MapView is destroyed after super.onDestroy, then nulled so that myListener ignores
		// later fixes.
		mapView.onDestroy();
		mapView = null;
    }
	
	/**
	 * 回到手机界面时调用
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 离开手机界面时调用
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
    
	/**
	 * 设置定位参数
	 */
	private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		// bd09ll coordinates are what end up in x/y and in the returned result.
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
		// Without address data, the province, city, district and address string of a fix would not
		// be filled.
		option.setIsNeedAddress(true);                      //是否需要地址信息
		option.setNeedDeviceDirect(true);                   //设置是否需要设备方向结果
		
		locationClient.setLocOption(option);
	}
    
}
