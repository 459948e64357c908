/*
 * Gathers app-wide helpers: loader ids, date conversion between UTC server text and local display
 * text, persisted settings, map setup and dip-to-pixel conversion. Settings are read and written
 * in one private SharedPreferences file through App.context, and each setter commits
 * synchronously, so App.context must be set before any of them runs. The date methods are instance
 * methods on the single INSTANCE because they share two SimpleDateFormat objects, while the
 * remaining methods are static. The cached GCM registration id counts as valid only for the app
 * version that stored it and for seven days after it was stored.
 */
package com.dradarel.guard2me.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dradarel.guard2me.model.MoLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The single enum constant holds the shared date formats, so callers reach the date methods
 * through Helper.INSTANCE.
 */
public enum Helper {
	INSTANCE;
	
    /**
     * Loaders definition
     */
    // Account
    public static final int idLoaderLogin = 10;
    /**
     * Loader ids use a tens block for each area plus a small offset for each action, and every id
     * here is distinct.
     */
    public static final int idLoaderLogout = 15;   
    public static final int idLoaderDeviceList = 20;
    public static final int idLoaderFleetList = 21;
    
    // Location
    public static final int idLoaderLocationListLive = 30;
    public static final int idLoaderLocationListPast = 31;
    public static final int idLoaderLocationInfo = 35;
    
    // Alert
    public static final int idLoaderAlertList = 40;
    public static final int idLoaderAlertMap = 45;
    
    // Preferences
    public static final int idLoaderPreferenceGet = 50;
    public static final int idLoaderPreferenceSet = 51;
    
    // Home Zone
    public static final int idLoaderZoneGet = 60;
    public static final int idLoaderZoneSet = 61;
    public static final int idLoaderZoneDelete = 62;
	
    /**
     * Both formats use the server pattern. dfUtc is fixed to GMT by the initializer below, while
     * dfLocal takes the device's default zone each time getLocalFromUtc runs, so a zone change on
     * the device is picked up.
     */
    private final DateFormat dfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private final DateFormat dfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    
    {
        // Runs once when INSTANCE is created, so every parse through dfUtc treats the text as UTC.
        this.dfUtc.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }
    
	private static final String PREF_NAME = "watchie_pref";
    private static final String kAppVersion = "kAppVersion";
    private static final String kGcmRegistrationId = "kGcmRegistrationId";
    private static final String kGcmExpirationTime = "kGcmExpirationTime";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, which fits in an int
     * before it is widened to long.
     */
    private static final long GCM_EXPIRATION_PERIOD = 7 * 24 * 60 * 60 * 1000;
    private static final String kUsername = "kUsername";
    private static final String kPassword = "kPassword";
    private static final String kDeviceId = "kDeviceId";
    private static final String kDeviceName = "kDeviceName";
    private static final String kFleetId = "kFleetId";
    private static final String kMapType = "kMapType";
    private static final String kMapZoom = "kMapZoom";
    private static final String kZoneLat = "kZoneLat";
    private static final String kZoneLon = "kZoneLon";
    private static final String kZoneRad = "kZoneRad";
	
	/*
	 * Utils
	 */
    public static String getGcmRegistrationId() {
	    // Retrieve the registry
	    final SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    // The stored id is read first but returned only if the checks below pass; when nothing was
	    // stored it is the empty string anyway.
	    String registrationId = pref.getString(Helper.kGcmRegistrationId, "");
	        
	    // Check whether App version changed
	    try {
	        // With no stored version the default Integer.MIN_VALUE does not match a real
	        // versionCode, so an id saved under another versionCode, or never saved, yields the
	        // empty string.
	        int currentVersion =  pref.getInt(Helper.kAppVersion, Integer.MIN_VALUE);
	        PackageInfo packageInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
	        if (currentVersion != packageInfo.versionCode) {
	            return "";
	        }
	        
	        // Check whether GCM token expired
	        long expirationTime = pref.getLong(Helper.kGcmExpirationTime, -1);
	        // With no stored expiry the default -1 is always in the past. An id saved at time T is
	        // returned through T + 604,800,000 ms and dropped one millisecond later.
	        if (System.currentTimeMillis() > expirationTime){
	            return "";
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        return "";
	    }
	    return registrationId;
	}
    
    /**
     * Saves the id together with an expiry seven days from now and the current versionCode, and
     * getGcmRegistrationId checks both on read.
     */
    public static void setGcmRegistrationId(String registrationId) {
	    // Retrieve the registry
	    final SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    final SharedPreferences.Editor editor = pref.edit();
	
	    // Stays Integer.MIN_VALUE if the package lookup fails, and that value then mismatches a
	    // real versionCode on the next read.
	    int appVersion = Integer.MIN_VALUE;
	    try {
	        PackageInfo packageInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
	        appVersion = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {    
	    }
	
	    // Store the information
	    editor.putLong(Helper.kGcmExpirationTime, System.currentTimeMillis() + Helper.GCM_EXPIRATION_PERIOD);
	    editor.putString(Helper.kGcmRegistrationId, registrationId);
	    editor.putInt(Helper.kAppVersion, appVersion);
	    // commit writes synchronously, and the id, its expiry and its version go into one commit
	    // together.
	    editor.commit();
	}
	
	/*
	 * Date methods
	 */
	public String getUtcFromUtc(Date date){
	    // Formats the date as UTC text in the server pattern, whatever the device zone is.
	    return this.dfUtc.format(date);
	}
	
	public String getLocalFromUtc(String dateTime) {
	    // Parses the text as UTC and prints the same instant in the device zone with the same
	    // pattern, so 12:00:00 UTC becomes 14:00:00 on a device two hours ahead of UTC.
	    Date utcDateTime = this.getUtcFromUtc(dateTime);
	    this.dfLocal.setTimeZone(TimeZone.getDefault());
	    return this.dfLocal.format(utcDateTime);
	}
	
	/**
	 * Returns null, after printing the stack trace, when the text does not match the pattern, so
	 * callers must handle null.
	 */
	public Date getUtcFromUtc(String date) {
	    Date parsedDate = null;
	    try {
	        parsedDate = this.dfUtc.parse(date);
	    } catch (ParseException pe) {
	    	  pe.printStackTrace();
	    }
	    return parsedDate;
	}
	
	public String getLocalFormattedFromUtc(String dateTime){
	    // Date format
	    final Locale locale = App.context.getResources().getConfiguration().locale;
	    // A new format is built on every call, so month names follow the current configuration
	    // locale. The output is the day without a leading zero, the abbreviated month, a comma and
	    // the local hours and minutes.
	    final DateFormat df = new SimpleDateFormat("d MMM, HH:mm", locale);
	
	    Date utcDateTime = this.getUtcFromUtc(dateTime);
	    df.setTimeZone(TimeZone.getDefault());
	    return df.format(utcDateTime);
	}
	
	/*
	 * Preferences (with SharedPreferences)
	 */
	public static String getUsername() {
	    // Username, password, device id and device name each return null when they were never
	    // stored.
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getString(Helper.kUsername, null);
	}

	public static void setUsername(String username) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(Helper.kUsername, username);
	    editor.commit();
	}
	
	public static String getPassword() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getString(Helper.kPassword, null);
	}

	public static void setPassword(String password) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(Helper.kPassword, password);
	    editor.commit();
	}
	
	public static void resetDevice() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    // Device id and device name are removed in one commit, so afterwards both getters return
	    // null.
	    editor.remove(Helper.kDeviceId);
	    editor.remove(Helper.kDeviceName);
	    editor.commit();
	}
	
	public static String getDeviceId() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getString(Helper.kDeviceId, null);
	}

	public static void setDeviceId(String deviceId) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(Helper.kDeviceId, deviceId);
	    editor.commit();
	}
	
	public static String getDeviceName() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getString(Helper.kDeviceName, null);
	}

	public static void setDeviceName(String deviceName) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(Helper.kDeviceName, deviceName);
	    editor.commit();
	}
	
	public static int getFleetId() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    // Returns 0 when no fleet id was stored.
	    return pref.getInt(Helper.kFleetId, 0);
	}
	
	public static void setFleetId(int fleetId) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(Helper.kFleetId, fleetId);
	    editor.commit();
	}
	
	/*
	 * Map methods
	 */
	private static int[]  mapTypes = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
	  
    /**
     * Falls back to the normal map type when none was saved, and only setNextMapType saves this
     * value.
     */
    private static int getMapType() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getInt(Helper.kMapType, GoogleMap.MAP_TYPE_NORMAL);
	}

	private static void setMapType(int mapType) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(Helper.kMapType, mapType);
	    editor.commit();
	}
	
	public static float getMapZoom() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    // Returns zoom 11.5 when no zoom was stored.
	    return pref.getFloat(Helper.kMapZoom, 11.5f);
	}

	public static void setMapZoom(float zoom) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putFloat(Helper.kMapZoom, zoom);
	    editor.commit();
	}
	
    public static void initMap(GoogleMap map) {
        // Always starts at the MoLocation default position at zoom level 4 with the saved map
        // type; the zoom saved through setMapZoom is not applied here.
        LatLng latln = new LatLng(MoLocation.DEF_LAT, MoLocation.DEF_LON);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(Helper.getMapType());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latln, 4));
    }
    
    public static void setNextMapType(GoogleMap map) {
		// Finds the map's current type in mapTypes, switches to the next one and saves it,
		// wrapping from terrain back to normal. A current type that is not in the list, such as no
		// map, leaves both the map and the setting unchanged.
		for (int i=0; i<mapTypes.length; i++) {
			if (mapTypes[i] == map.getMapType()) {
				if (i==mapTypes.length-1) {
					map.setMapType(mapTypes[0]);
					Helper.setMapType(mapTypes[0]);
				} else{
					map.setMapType(mapTypes[i+1]);
					Helper.setMapType(mapTypes[i+1]);
				}
				break;
			}
		}
    }
    
	/*
	 * Home zone methods
	 */
    public static float getZoneLat() {
	    // Zone latitude, longitude and radius each fall back to a fixed default when nothing was
	    // stored.
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getFloat(Helper.kZoneLat, 47.318146f);
	}

	public static void setZoneLat(float latitude) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putFloat(Helper.kZoneLat, latitude);
	    editor.commit();
	}
	
	public static float getZoneLon() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getFloat(Helper.kZoneLon, 8.522614f);
	}

	public static void setZoneLon(float longitude) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putFloat(Helper.kZoneLon, longitude);
	    editor.commit();
	}
	
	public static float getZoneRad() {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    return pref.getFloat(Helper.kZoneRad, 16250f);
	}

	public static void setZoneRad(float radius) {
	    SharedPreferences pref = App.context.getSharedPreferences(Helper.PREF_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putFloat(Helper.kZoneRad, radius);
	    editor.commit();
	}
	
	/*
	 * Display
	 */
	public static DisplayMetrics getDisplayMetrics() {
	    // Reads the default display's metrics afresh on every call instead of caching them.
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) App.context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics;
	}
	
	public static int convertDipToPixels(int dip) {
		// Convert given value in dip to pixels based on current display metrics
		DisplayMetrics metrics = Helper.getDisplayMetrics();
		// Scales by the display density and the int cast truncates, so 10 dip at density 1.5 gives
		// 15 px, while 3 dip gives 4.5 and becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}
}
