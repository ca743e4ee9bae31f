/*
 * A settings screen built on a preference activity. onCreate reads the stored token, user id,
 * nickname and device id through SharedPref, sets up a custom action bar, inflates the preference
 * XML and registers this activity as the listener for the rows it looks up. Checkbox clicks write
 * "true" or "false" strings back through SharedPref. A nickname edit is posted to the server on a
 * background task and also stored locally. Confirming the logout dialog posts a sign-out request,
 * and an "ok" status clears the stored preferences and restarts at AuthActivity.
 */
package com.eh.howeather;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.eh.helper.IconPreferenceScreen;
import com.eh.helper.LogoutDialogPreference;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.helper.TextPreferenceScreen;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens to the back button, the nickname change, the preference clicks and the
 * logout dialog buttons, so each handler picks its case by comparing the preference or dialog it
 * receives with the fields below.
 */
public class SettingActivity extends SherlockPreferenceActivity implements View.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogInterface.OnClickListener{
	public static final String PROPERTY_REG_ID = "registration_id";
	private static String NICKNAME = "nickname";
	/**
	 * Static, so every instance of this activity shares it, and each onCreate overwrites it with
	 * the stored value.
	 */
	private static String USER_ID = null;
	EditTextPreference edit_nickname;
	CheckBoxPreference cbx_notification_vibration;
	CheckBoxPreference cbx_notification_sound;
	CheckBoxPreference cbx_save_photo;
	private LogoutDialogPreference dialog_account_logout;
	PreferenceScreen tell_friend, rate_us, advice_us, news;
	protected ImageButton abs_back_btn;
	protected ImageButton abs_right_btn;
	protected TextView abs_title;
	private SharedPref sp;
	private Context mContext;
	/**
	 * Read once in onCreate and appended as a query parameter to both request URLs, so a token
	 * stored later is not seen until the activity is created again.
	 */
	private String HOWEATOKEN = null;
	private String USER_NICKNAME = null;
	private String DEVICE_ID = null;
	private PostUtil postUtil;
	public static final String TAG_LOADING = "LoadingDialogFragment";
	/**
	 * Created when the activity is constructed on the main thread, so the delayed runnable in
	 * onClick runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees when this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
		Log.v("life","on start");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds any content, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR );
		super.onCreate(savedInstanceState);
		sp = SharedPref.newInstance();
		mContext = getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		HOWEATOKEN = sp.getMyPref(mContext, "howeatoken");
		USER_ID = sp.getMyPref(mContext,"user_id");
		USER_NICKNAME = sp.getMyPref(mContext,NICKNAME);
		DEVICE_ID = sp.getMyPref(mContext,"device_id");
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// The custom bar view fills the whole action bar, since the default title and home views
		// are turned off above.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
			    LayoutParams.MATCH_PARENT,
			    LayoutParams.MATCH_PARENT,
			    Gravity.CENTER);
			View customNav = LayoutInflater.from(this).inflate(R.layout.abs_custom_bar, null);
			getSupportActionBar().setCustomView(customNav,lp);
		Typeface title_typeface =Typeface.createFromAsset(getAssets(),"fonts/Lobster 1.4.ttf");
		abs_back_btn = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.abs_back_btn);
		abs_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.abs_title);
		abs_title.setTypeface(title_typeface);
        abs_right_btn = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.abs_right_btn);
		abs_title.setText(getResources().getString(R.string.profile_setting));
		abs_right_btn.setVisibility(View.GONE);
		abs_back_btn.setOnClickListener(this);
		
			
		// Must run before the findPreference calls below, which would otherwise return null and
		// fail on the first setter.
		addPreferencesFromResource(R.xml.preferences);
		
		edit_nickname = (EditTextPreference) findPreference("edittext_nickname");
		edit_nickname.setDefaultValue(USER_NICKNAME);
		edit_nickname.setTitle(USER_NICKNAME);
		edit_nickname.setText(USER_NICKNAME);
		edit_nickname.setOnPreferenceChangeListener(this);
		
		cbx_notification_vibration = (CheckBoxPreference) findPreference("checkbox_virbation");
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing value
		// starts the box unchecked.
		boolean vibration = Boolean.valueOf(sp.getMyPref(mContext, "notification_vibration"));
		cbx_notification_vibration.setChecked(vibration);
		cbx_notification_vibration.setOnPreferenceClickListener(this);
		cbx_notification_sound = (CheckBoxPreference) findPreference("checkbox_sound");
		boolean sound = Boolean.valueOf(sp.getMyPref(mContext, "notification_sound"));
		cbx_notification_sound.setChecked(sound);
		cbx_notification_sound.setOnPreferenceClickListener(this);
		cbx_save_photo = (CheckBoxPreference) findPreference("checkbox_save_photo");
		boolean save_photo = Boolean.valueOf(sp.getMyPref(mContext, "save_photo"));
		cbx_save_photo.setChecked(save_photo);
		cbx_save_photo.setOnPreferenceClickListener(this);
		
		
		dialog_account_logout = (LogoutDialogPreference) findPreference("screen_logout");
		// Routes the logout dialog's button presses to onClick(DialogInterface, int).
		dialog_account_logout.setOnClickListener(this);
		
		tell_friend = (PreferenceScreen)findPreference("tell_friend");
		tell_friend.setOnPreferenceClickListener(this);
		rate_us = (PreferenceScreen)findPreference("rate_us");
		rate_us.setOnPreferenceClickListener(this);
		advice_us = (PreferenceScreen)findPreference("advice_us");
		advice_us.setOnPreferenceClickListener(this);
		news = (PreferenceScreen)findPreference("news");
		news.setOnPreferenceClickListener(this);
		
		IconPreferenceScreen follow_us_fb = (IconPreferenceScreen)findPreference("facebook");
		follow_us_fb.setIcon(getResources().getDrawable(R.drawable.facebook_s));
		IconPreferenceScreen follow_us_tw = (IconPreferenceScreen)findPreference("twitter");
		follow_us_tw.setIcon(getResources().getDrawable(R.drawable.twitter_s));
		
		TextPreferenceScreen app_version = (TextPreferenceScreen)findPreference("version");
		// getAppVersion throws a RuntimeException if the package cannot be found, which would end
		// onCreate.
		app_version.setText(getAppVersion(this));
		
		 TypedValue tv = new TypedValue();
		    // If the theme does not resolve actionBarSize, actionBarHeight stays 0 and both
		    // buttons get zero width. A 56dp bar at density 2.0 gives 112 pixels.
		    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		    {
		      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		    }
		// Makes each side button as wide as the bar is tall.
		abs_back_btn.getLayoutParams().width = actionBarHeight;
		abs_right_btn.getLayoutParams().width = actionBarHeight;
		
		
		
	}
	/**
	 * Initialized when the object is constructed, before onCreate runs, so this 0 does not
	 * overwrite the height computed there.
	 */
	private int actionBarHeight = 0;
	@Override
	public void onBackPressed() {
	    finish();
	    // Must follow finish to replace the default exit animation with the slide-down one.
	    overridePendingTransition(R.animator.none1, R.animator.push_down_out);
	}
	@Override
    public void onClick(View view) {
		// Finishes after 300 ms. Each tap posts another runnable, so quick repeated taps call
		// finish more than once.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	finish();
		    	 overridePendingTransition(R.animator.none1, R.animator.push_down_out);
		    }
		}, 300);
    }
	 /**
	  * Takes params[0] as the relative request path and params[1] as the new nickname, and returns
	  * the raw response text or null.
	  */
	 private class UpdateNicknameTask extends AsyncTask<String, Long, String> {
			
			
			String result = null;

			@Override
			protected void onPostExecute(String result) {
				try {
					// A null result means no response was read. In that case the failure is shown.
					if (result != null) {
						String status = null;
						JSONObject mainObj = new JSONObject(result);
						// A response without "status" throws JSONException, which is only printed,
						// so no toast appears.
						status = mainObj.getString("status");
						String toast_des = null;
						// Any status other than "ok" counts as a failure.
						if(status.equals("ok")){
							toast_des = getString(R.string.update_nickname_ok);
						}else{
							toast_des= getString(R.string.update_nickname_fail);
						}
						postUtil.makeCustomToast("", toast_des, false, Toast.LENGTH_SHORT).show();
						
					} else
						postUtil.makeCustomToast("", getString(R.string.update_nickname_fail), false, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		
			@Override
			protected String doInBackground(String... params) {
				// Cancellation is checked only before the request starts. A request already under
				// way runs to completion.
				if (isCancelled()) {
					return null;
				}
				RestClient client = new RestClient(SettingActivity.this);
				client.AddUrl(params[0]);
				
				try {
					client.AddParam("user_nickname", params[1]);
					client.Execute(RestClient.RequestMethod.POST);
					result = client.getResponse();
				} catch (Exception e) {
					// A failed request leaves result null, and onPostExecute shows the failure.
				}
				return result;
			}
		}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the nickname row is registered for change events, so other preferences fall through
		// to return true.
		if ( preference==edit_nickname ) {
			String new_nickname = String.valueOf(newValue);
			// Blank or whitespace-only names are rejected with a toast, and nothing is sent.
			if(new_nickname==null || new_nickname.trim().equals("")){
				postUtil.makeCustomToast("", getString(R.string.nickname_empty), false, Toast.LENGTH_SHORT).show();
			}else{
				// The title and the stored nickname are updated at once, without waiting for the
				// server. A failed request only shows a toast and leaves the new name stored. The
				// name is sent untrimmed, so " Bob " goes out with its spaces.
				new UpdateNicknameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"user/update_user_nickname?howeatoken="+HOWEATOKEN ,new_nickname});
				edit_nickname.setTitle(new_nickname);
				sp.setMyPref(mContext, NICKNAME, new_nickname);
			}
			
		}
		
		
		// Returning true lets the EditTextPreference keep the new text, including a rejected blank
		// one.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The checkbox toggles itself before the click listener runs, so isChecked already holds
		// the new state being saved.
		if ( preference == cbx_notification_vibration ) {
            if (cbx_notification_vibration.isChecked()) {
            	sp.setMyPref(mContext, "notification_vibration", "true");
            }else{
            	sp.setMyPref(mContext, "notification_vibration", "false");
            }
        } else if ( preference == cbx_notification_sound ){
            if (cbx_notification_sound.isChecked()) { 
            	sp.setMyPref(mContext, "notification_sound", "true");
            }else{
            	sp.setMyPref(mContext, "notification_sound", "false");
            }
        }else if ( preference == cbx_save_photo ){
            if (cbx_save_photo.isChecked()) { 
            	sp.setMyPref(mContext, "save_photo", "true");
            }else{
            	sp.setMyPref(mContext, "save_photo", "false");
            }
        }else if ( preference == advice_us ){
        	Intent fi = new Intent(this, FeedbackActivity.class);
			startActivity(fi);
			overridePendingTransition(R.animator.push_up_in, R.animator.none);
        }
		else if ( preference == tell_friend ){
			 // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps that handle
			 // email.
			 Intent intent=new Intent(android.content.Intent.ACTION_SENDTO);
			  intent.setData(Uri.parse("mailto:"));
			  intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.tell_friend_title));
			  intent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.tell_friend_body));
			startActivity(Intent.createChooser(intent,getString(R.string.tell_friend)));
        }
		else if ( preference == rate_us ){
			// Try Google play
			Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
			// Tries the market scheme first. If no store app handles it, ActivityNotFoundException
			// triggers the web store URL instead.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
			    startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
			    startActivity(new Intent(Intent.ACTION_VIEW,
			       Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
			}
        }else if ( preference == news ){
        	Intent ni = new Intent(this, NewsActivity.class);
			startActivity(ni);
			overridePendingTransition(R.animator.push_up_in, R.animator.none);
        }
		// Returning false lets the framework continue its default click handling.
		return false;
	}


	

	 /**
	  * Takes params[0] as the sign-out path and params[1] as the device id. It shows a blocking
	  * progress dialog while the request runs.
	  */
	 private class SignOutTask extends AsyncTask<String, Long, String> {
			
			String result = null;
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before doInBackground, so the dialog is visible for the
				// whole request.
				progressDialog = ProgressDialog.show(SettingActivity.this,getString(R.string.logouting), getString(R.string.logout_msg));
				
			}

			@Override
			protected void onCancelled() {
				// Reached instead of onPostExecute when doInBackground calls cancel(true) after a
				// failed request.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// A null result only dismisses the dialog and shows no message.
				if (result != null) {
					String status = null;
					try {
						JSONObject mainObj = new JSONObject(result);
						status = mainObj.getString("status");
						if(status.equals("ok")){
							
							//User has logged out.
							sp.clearMyPref(mContext);
							//Open Login Page
							Intent main = new Intent(SettingActivity.this, AuthActivity.class);
							// NEW_TASK with CLEAR_TASK empties the back stack, so back from
							// AuthActivity cannot return to this signed-out screen.
							main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK );
							startActivity(main);
							finish(); 
							
						}
						else{
							postUtil.makeCustomToast("", getString(R.string.logout_fail), false, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}

			}

			@Override
			protected String doInBackground(String... params) {
				if (isCancelled()) {
					return null;
				}
				RestClient client = new RestClient(SettingActivity.this);
				client.AddUrl(params[0]);
				
				try {
					client.AddParam("device_id", params[1]);
				
					client.Execute(RestClient.RequestMethod.POST);
					result = client.getResponse();
				} catch (Exception e) {
					// Marks the task cancelled, so onCancelled dismisses the dialog and
					// onPostExecute is skipped.
					cancel(true);

				}
				return result;
			}
		}
	    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Acts only on the positive button of the logout preference's own dialog. Any other dialog
		// or button is ignored.
		if ( dialog.equals(dialog_account_logout.getDialog()) && which == DialogInterface.BUTTON_POSITIVE ) {
			//sign out
			new SignOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"user/signout?howeatoken="+HOWEATOKEN,DEVICE_ID});
		}
	}

	/**
	   * Gets the current version name.
	   *
	   * @param context the Context
	   * @return the current version name
	   */
	  private static String getAppVersion(Context context) {
	    try {
	      // Flag 0 requests only the basic package info, which includes versionName.
	      PackageInfo packageInfo = context.getPackageManager() .getPackageInfo(context.getPackageName(), 0);
	      return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	      // Wraps the checked exception in an unchecked one, so a failure here ends the calling
	      // onCreate.
	      throw new RuntimeException("Could not get package name: " + e);
	    }
	  }

	
}
