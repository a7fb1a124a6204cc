/*
 * Gets one location fix through the AMap location proxy. It tries the network-based "lbs" provider
 * first when a connection exists, and falls back to GPS when that provider yields no fix, is
 * reported disabled or stays silent for 20 seconds. Each phase posts a timeout Runnable on a
 * Handler; a fix cancels both timeouts and goes to onLocatedSuccess, while a failed or timed-out
 * GPS phase goes to onLocatedFailed. The useGPS flag tells onLocationChanged which phase a null
 * fix belongs to. Call startLocate to begin and stopLocate to cancel; after stopLocate no listener
 * is notified.
 */
package com.fennozo.ematchbiz.map.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.amap.mapapi.location.LocationManagerProxy;
import com.fennozo.ematchbiz.util.NetworkUtil;

/**
 * 最终选择定位方式
 */
public class BestProviderLocator implements LocationListener {

    private static final String TAG = "BestProviderLocator";
    
    /**
     * Both timeouts are in milliseconds, as passed to Handler.postDelayed.
     */
    private static final int NETWORK_LOCATE_TIMEOUT = 20000;
    private static final int GPS_LOCATE_TIMEOUT = 20000;

    private LocationManagerProxy mLocationManager;
    private Handler mHandler;
    
    /** 选择是否使用GPS */
    private Boolean useGPS = false;
    private OnLocatedListener mListener;
    private Context context;

    public interface OnLocatedListener {
        void onLocatedSuccess(Location location);

        void onLocatedFailed();
    }

    public BestProviderLocator(Context context, OnLocatedListener listener) {
        this.context = context;
        this.mListener = listener;

        mLocationManager = LocationManagerProxy.getInstance(context);
        
        // Bound to the constructing thread's Looper, where the timeout Runnables run, so the
        // constructor must be called on a thread that has one.
        mHandler = new Handler();
    }

    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged. location=" + location);

        // Remove listener
        mLocationManager.removeUpdates(this);

        if (location == null) {
            if(useGPS) {
                notifyLocationFailed();
            } else {
                //网络定位失败,归为GPS定位
                Log.d(TAG, "[X] Locate failed.");
                userGPSToLocate();
            }
        } else {
            Log.d(TAG, "[-] Locate success.");
            if (null != mListener)
                mListener.onLocatedSuccess(location);
            mHandler.removeCallbacks(networkLocateWatcher);
            mHandler.removeCallbacks(gpsLocateWatcher);
            mLocationManager.removeUpdates(this);
        }
    }

    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled. provider=" + provider);
        // Only a provider named "network" leads to the GPS fallback; any other name, including
        // "gps", reports failure.
        if("network".equals(provider)) {
            //网络服务被关闭,使用GPS定位
            Log.d(TAG, "[X] Locate via NetWork failed.");
            userGPSToLocate();
        } else {
            notifyLocationFailed();
        }
    }

    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled. provider=" + provider);
        
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged. provider=" + provider + ", status=" + status);
    }

    public void startLocate() {
        if (NetworkUtil.isNetworkConnected(context)) {
            Log.d(TAG, "Start locating via network...");
            // Zero minimum time and distance ask for updates as soon as the provider has them.
            mLocationManager.requestLocationUpdates("lbs", 0, 0, this);
            System.out.println("使用了网络定位");
            mHandler.postDelayed(networkLocateWatcher, NETWORK_LOCATE_TIMEOUT);
        } else {
            userGPSToLocate();
        }
    }

    public void stopLocate() {
        //Remove the timeout
        mHandler.removeCallbacks(networkLocateWatcher);
        mHandler.removeCallbacks(gpsLocateWatcher);
        
        //Remove the listeners
        mLocationManager.removeUpdates(this);
        mListener = null;
    }

    /**
     * Cancels the network timeout and request first so the network phase has ended before the GPS
     * phase starts.
     */
    private void userGPSToLocate() {
        //Remove the timeout and listener
        mHandler.removeCallbacks(networkLocateWatcher);
        mLocationManager.removeUpdates(this);
        
        useGPS = true;
        Log.d(TAG, "Start locating via GPS...");
        mLocationManager.requestLocationUpdates("gps", 0, 0, this);
        //Set new timeout
        mHandler.postDelayed(gpsLocateWatcher, GPS_LOCATE_TIMEOUT);
    }

    private Runnable networkLocateWatcher = new Runnable() {
        public void run() {
            Log.d(TAG, "[X] Locate via NetWork time out.");
            userGPSToLocate();
        };
    };

    private Runnable gpsLocateWatcher = new Runnable() {
        public void run() {
            Log.d(TAG, "[X] Locate failed.");
            notifyLocationFailed();
        };
    };

    private void notifyLocationFailed() {
        //Remove the timeout and listener
        mHandler.removeCallbacks(gpsLocateWatcher);
        mLocationManager.removeUpdates(this);
        
        if (null != mListener)
            mListener.onLocatedFailed();
    }
    
}
