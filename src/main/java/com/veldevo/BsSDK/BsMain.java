/*
 * Base activity for the SDK: a subclass calls doCreate from its own onCreate, which runs the
 * platform onCreate, logs the Android ID, records the network operator name and package info, and
 * resets BsImage's library flag. Package info and the canvas are static, so getVersionName,
 * getVersionCode and getCanvas return what the latest doCreate or setCanvas stored, or null and 0
 * before that. setAutoRotation registers an orientation listener whose readings switch the
 * requested orientation, and onPause and onResume detach and reattach it.
 */
package com.veldevo.BsSDK;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BsMain extends Activity implements SensorListener{

    public BsMain(){
    }

    /**
     * requestWindowFeature must come before content is set, so this call should be the one that
     * supplies the root view.
     */
    protected     void           setCurrent        (View currentView)      {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(currentView);
    }
    public  final void           doExit            ()                      {
        finish();
    }
    public  static String        getVersionName    ()                      {
        String versionName = null;
        try {
            versionName = packageInfo.versionName;
        }
        catch (Exception e) {
        }
        return versionName;
    }
    public  static int           getVersionCode    ()                      {
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }
    public       String          getDeviceID       ()                      {
        return "";
    }
    public       String          getSubscriberID   ()                      {
        return "";
    }
    public       String          getPlatform       ()                      {
        return Build.DEVICE;
    }
    public        String          getCarrier        () {
        return carrier;
    }
    /**
     * Only the first call registers the listener and stores thresholds; later calls are ignored.
     * The landscape limit is stored negated: setAutoRotation(30, 30) switches to landscape when
     * values[2] drops below -30 and to portrait when it rises above 30, leaving the orientation
     * alone in between.
     */
    public       void            setAutoRotation   (float lThr,float pThr) {
        if (sensorMgr == null) {
            sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorMgr.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
            landscapeThreshold = -lThr;
            portraitThreshold  = pThr;
        }
    }
    
    
    /**
     * The sensor listener that setAutoRotation registered is dropped while the activity is paused
     * and registered again when it resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorMgr != null) sensorMgr.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorMgr != null) sensorMgr.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // Only values[2] is read, and each branch also checks the current request, so
        // setRequestedOrientation runs only on a change.
        if (values[2] < landscapeThreshold
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (values[2] > portraitThreshold
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }
    
    
    public void doCreate(Bundle savedInstanceState) {
        String android_id = "";
        // The Activity's onCreate runs here, so doCreate belongs inside the subclass's onCreate.
        super.onCreate(savedInstanceState);

        try {
        	android_id = Secure.getString(getContentResolver(),
                    Secure.ANDROID_ID);
        	BsLog.warning("AndroidID : ", android_id);
        }catch (NullPointerException e) {
        	BsLog.warning("*****NOTICE from BsSDK [on doCreate]*****","can not get Android ID : cause not supported");
        }		

        // Clears BsImage's loaded flag, so the next createImage from bytes calls
        // System.loadLibrary again.
        BsImage.resetLoaded();
        
        try {
	        TelephonyManager telManager = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	        carrier = telManager.getNetworkOperatorName();
	        // Spaces become underscores, so "Some Net" is stored as "Some_Net"; on a
	        // SecurityException, carrier keeps its empty default.
	        carrier = carrier.replace(' ', '_');
        }catch (SecurityException e) {
        	BsLog.warning("*****NOTICE from BsSDK [on doCreate]*****","can not get IMEI : cause not permission");
        	BsLog.warning("","Need [android.permission.READ_PHONE_STATE] on Manifest");
        }
        
        try {
            // Failures are ignored and leave packageInfo null, so getVersionName returns null and
            // getVersionCode returns 0.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
        }
    }

	/**
	 * Stored statically, so the canvas is shared by every BsMain instance and read back through
	 * getCanvas.
	 */
	public void setCanvas(BsCanvasInterface canvas) {
		BsMain.canvas = canvas;
	}

	static BsCanvasInterface getCanvas() {
		return canvas;
	}
	private static   String        subscriberID         =    ""    ;
	private static   String        deviceID             =    ""    ;
	private static PackageInfo packageInfo;
	private static BsCanvasInterface canvas = null;
	private String carrier = "";
	private float portraitThreshold = 0;
	private float landscapeThreshold = 0;
    private SensorManager sensorMgr = null;
}
