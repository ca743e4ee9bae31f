package com.eh.howeather;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eh.helper.Constant;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Entry activity: fills default prefs, then goes to MainActivity if already registered, else does
 * GCM registration and shows AuthFragment.
 */
public class AuthActivity extends SherlockFragmentActivity{
	private static final String TAG = "AuthActivity";
	protected Bundle mSavedInstanceState;
	private PostUtil postUtil;
	
	/**
	 * Google Cloude Messaging registration ID and Key
	 */
	private GoogleCloudMessaging gcm;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private String regid;
	private Context mContext;
	/**
	 * Device type sent to the server with the token.
	 */
	private static final String DEVICE_TYPE = "2";
    public static final String PROPERTY_REG_ID = "registration_id";
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    public static final String EXTRA_MESSAGE = "message";
	private String user_id = null;
	private String device_id = null;
	private String HOWEATOKEN = null;
	private SharedPref sp;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop must stay paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
		
		Log.v("life", "on start");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        mContext = getApplicationContext();
        
        postUtil = PostUtil.getInstance(mContext);
        sp = SharedPref.newInstance();
        
        // Get registstered information from SharedPreference from last session
    	user_id = sp.getMyPref(mContext, "user_id");
    	device_id = sp.getMyPref(mContext, "device_id");
    	// Empty when no id is stored or the app version changed since it was stored.
    	String registration_id = getRegistrationId(mContext);
    	HOWEATOKEN = sp.getMyPref(mContext, "howeatoken");
    	String share_time = sp.getMyPref(mContext, "share_time");
    	String show_share = sp.getMyPref(mContext, "show_share");
    	String show_question = sp.getMyPref(mContext, "show_question");
    	String notification_vibration = sp.getMyPref(mContext, "notification_vibration");
    	String notification_sound = sp.getMyPref(mContext, "notification_sound");
    	String save_photo = sp.getMyPref(mContext, "save_photo");
    	String screen_width = sp.getMyPref(mContext, Constant.SCREEN_WIDTH);
    	String screen_height = sp.getMyPref(mContext, Constant.SCREEN_HEIGHT);
    	
    	checkConnection(mContext);
    	
    	// Set the phone screen size
    	if (screen_width == null || screen_height == null) {
	    	DisplayMetrics displaymetrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    	sp.setMyPref(mContext, Constant.SCREEN_WIDTH, String.valueOf(displaymetrics.widthPixels));
    		sp.setMyPref(mContext, Constant.SCREEN_HEIGHT, String.valueOf(displaymetrics.heightPixels));
    	}
    	
    	// Set up the default notification setting
    	if (notification_vibration == null) {
    		sp.setMyPref(mContext, "notification_vibration", "true");
    	}
    	
		if (notification_sound == null) {
			sp.setMyPref(mContext, "notification_sound", "true");
		}
		
		if (save_photo == null) {
			sp.setMyPref(mContext, "save_photo", "true");
		}
    	
    	// Set up the default share time
    	if (share_time == null) {
    		sp.setMyPref(mContext, "share_time", "12:30");
    	}
    	
    	// Set up the default show share and show question
    	if (show_share == null) {
    		sp.setMyPref(mContext, "show_share", "true");
    	}
    	if (show_question == null) {
    		sp.setMyPref(mContext, "show_question", "true");
    	}
    	
    	// If everything are registered, start main activity
    	if ((user_id != null) && (device_id != null) && (!registration_id.isEmpty()) && (HOWEATOKEN != null)) {
    		Intent main = new Intent(this, MainActivity.class);
    		startActivity(main);
    	} else {// Else, go through auth and register
    		gcm = GoogleCloudMessaging.getInstance(this);
    		
        	// Check device for Play Services APK. If check succeeds, proceed with
        	// GCM registration.
        	if (checkPlayServices()) {
        		// The launched activity is not finished, so Back from MainActivity can return
        		// here.
        		gcm = GoogleCloudMessaging.getInstance(this);
        		regid = getRegistrationId(mContext);
        
        		// A stored id from the current version skips GCM and goes straight to sign-in.
        		if (regid.isEmpty()) {
        			registerInBackground();
        		} else {
        			// Show the auth fragment
        			showAuthFragment();
        		}
        	} else {
        		Log.i(TAG, "No valid Google Play Services APK found.");
        	}
    	}
	}
	
	public void checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Only warns; startup continues without a network.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			postUtil.makeCustomToast("", getString(R.string.no_network_connection_toast), false, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "checkConnection - no connection found");
		}
	}
	
	
	/**
	 * Adds the auth fragment unless it is already shown or the state is being restored
	 */
	private void showAuthFragment() {
		// After a restore the fragment manager re-adds the fragment itself, so adding again would
		// duplicate it.
		if (mSavedInstanceState == null && 
				getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, new AuthFragment(), TAG);
			ft.commit();
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				// Unsupported devices close the activity; recoverable errors leave it open behind
				// the dialog.
				finish();
			}
			return false;
		}
		return true;
	}

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The version code is stored with the id so a later version can discard it.
        int appVersion = getAppVersion(context);

		sp.setMyPref(mContext, PROPERTY_REG_ID, regId);
		sp.setMyPref(mContext, PROPERTY_APP_VERSION, String.valueOf(appVersion));

    }
    
 	/**
 	 * Get the stored registration ID that already have in device
 	 * @param context
 	 * @return
 	 */
    private String getRegistrationId(Context context) {

        String registrationId = sp.getMyPref(mContext, PROPERTY_REG_ID);

        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = Integer.parseInt(sp.getMyPref(mContext, PROPERTY_APP_VERSION));
        int currentVersion = getAppVersion(context);
        // Any version change forces a fresh registration.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // register blocks on the network, so it runs off the main thread; the result is handled
        // back on it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // On IOException nothing is stored, so the check in onPostExecute fails and
                    // sign-in is shown.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    // Persist the regID - no need to register again.
                    storeRegistrationId(mContext, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.v("gcm", msg + "\n");
                
				// Re-reads the stored id so it only passes if this registration was saved.
				if (user_id != null && device_id != null && !getRegistrationId(mContext).isEmpty() && HOWEATOKEN != null) {
					
					// Update device regsitration ID to the server
					updateRegistrationId(device_id);
					
					// Jump to the main activity
		    		Intent main = new Intent(AuthActivity.this, MainActivity.class);
		    		startActivity(main);
				} else {
					// Show the auth fragment
	                showAuthFragment();
				}
            }
        }.execute(null, null, null);
    }
    /**
     * This method update the registration ID to the server
     */
    private void updateRegistrationId(String device_id) {
    	
    	
		// Params order: url, device type, device id, token; doInBackground reads them by index.
		new AsyncTask<String, Long, String>() {
			@Override
			protected String doInBackground(String... params) {
				if (isCancelled()) {
					return null;
				}
				String response = "";
				RestClient client = new RestClient(AuthActivity.this);
				client.AddUrl(params[0]);
				try {
					client.AddParam("device_type", params[1]);
					client.AddParam("device_id", params[2]);
					client.AddParam("device_token", params[3]);
					client.Execute(RestClient.RequestMethod.POST);
					
					response = client.getResponse();	
				} catch (Exception e) {
					// Any failure cancels, so onPostExecute is not called and the empty response
					// goes nowhere.
					cancel(true);
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				Log.v("update device token", result);
				
			}
		}.execute("user/update_device_token?howeatoken=" + HOWEATOKEN, DEVICE_TYPE, device_id, getRegistrationId(mContext));
    }
    
     /**
     * get the devices email connected to the gmail
     * @param context
     * @return
     */
	public String getEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = getAccount(accountManager);

		if (account == null) {
			return null;
		} else {
			return account.name;
		}
	}

	private static Account getAccount(AccountManager accountManager) {
		// Uses the first Google account found, or null when there is none.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = null;
		}
		return account;
	}
    	
	@Override
	public void onBackPressed(){
		// Closes without any fragment back stack handling.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.gc();
	}
}
