/*
 * Base activity that loads the session values and the screen size from shared preferences, warns
 * by toast when no network is found, and installs a custom action bar with a back button, a title
 * and a right button. Subclasses read the protected fields and call setTitle, showAbsRightBtn and
 * setAbsRightBtnImage. The back button and the system back key both finish the activity with the
 * same slide-down transition. onCreate must run before the other methods, since it creates the
 * action bar views and tv.
 */
package com.eh.howeather;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eh.helper.PostUtil;
import com.eh.helper.SharedPref;

public abstract class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener{
	
	private static final String TAG = "BaseActivity";
	protected FrameLayout activity_host;
	protected int longest;
	protected ImageButton abs_back_btn, abs_right_btn;
	protected TextView abs_title;
	private Context mContext;
	protected String HOWEATOKEN = null;	// the random id of every user
	protected String USER_ID = null;
	private String DEVICE_ID = null;
	protected String USER_NICKNAME = null;
	protected String SHARE_TIME = null;
	protected String SAVE_PHOTO = null;	
	protected int SCREEN_WIDTH = 0;
	protected int SCREEN_HEIGHT = 0;
	protected int MARKER_SIZE = 0;
	private final Handler handler = new Handler();	
	protected int actionBarHeight = 0;
	private TypedValue tv = null;	
	private SharedPref sp;	
	private PostUtil postUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, hence this order; the overlay
		// feature lets content draw under the action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_main);
		mContext = getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		sp = SharedPref.newInstance();
		HOWEATOKEN = sp.getMyPref(mContext, "howeatoken");
		USER_ID = sp.getMyPref(mContext, "user_id");
		DEVICE_ID = sp.getMyPref(mContext, "device_id");
		USER_NICKNAME = sp.getMyPref(mContext, "nickname");		
		SHARE_TIME = sp.getMyPref(mContext, "share_time");
		SAVE_PHOTO = sp.getMyPref(mContext, "save_photo");
		// Both preferences must hold integer strings, or parseInt throws and onCreate fails.
		// MARKER_SIZE is a seventh of the shorter side: for example, 1080 by 1920 gives 1080 / 7 =
		// 154 after integer division.
		SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));
		SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext, "screen_height"));
		MARKER_SIZE = SCREEN_HEIGHT < SCREEN_WIDTH ? SCREEN_HEIGHT / 7 : SCREEN_WIDTH / 7;
		checkConnection(mContext);
		// Calculate ActionBar height 
		tv = new TypedValue();
		// actionBarHeight stays 0 if the theme does not resolve actionBarSize. It must be set
		// before initialActionBar, which sizes the buttons from it.
		if (
				getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		initialActionBar();
		activity_host = (FrameLayout)findViewById(R.id.activity_host);		
	}
	
	@Override
	protected void onResume(){
		super.onResume();	
		// Rebuilds the custom bar only when it is missing, so a normal resume keeps the existing
		// views and their listeners.
		if(getSupportActionBar().getCustomView() == null)
			initialActionBar();
	}
	
	// pick the screen dimension to use for the given orientation
	private void setUpScreenOrientation(int phoneScreenOrientation){
		// Landscape takes SCREEN_HEIGHT, while portrait and any other value take SCREEN_WIDTH; a
		// toast names the case that was taken.
		switch(phoneScreenOrientation){
				case Configuration.ORIENTATION_LANDSCAPE:
					longest = SCREEN_HEIGHT;
					Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
				break;
				case Configuration.ORIENTATION_PORTRAIT:
					longest = SCREEN_WIDTH;
					Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
				break;
				default:
					longest = SCREEN_WIDTH;
					Toast.makeText(this, "default", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Recomputed because the standard bar height can differ between orientations; it reuses
		// the tv created in onCreate.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	}
	
	// check network connection to detect bad network or interruption
	private void checkConnection(Context context){
		// Only warns with a toast and a log line; nothing is blocked or retried.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    if(networkInfo == null || !networkInfo.isConnectedOrConnecting()){
	    	postUtil.makeCustomToast("", 
									getString(R.string.no_network_connection_toast), 
									false,
									Toast.LENGTH_SHORT).show();
	    	Log.e(TAG, "checkConnection - no connection found");
	    }	    	    
	}
	
	/**
	 * Hides each built-in action bar element and shows abs_custom_bar instead, filling the bar.
	 * Only the back button gets this activity as its click listener, and both buttons are made as
	 * wide as the bar is tall.
	 */
	private void initialActionBar(){
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setIcon(android.R.color.transparent);
		final ActionBar.LayoutParams lp = new ActionBar.LayoutParams( 
				ActionBar.LayoutParams.MATCH_PARENT, 
                ActionBar.LayoutParams.MATCH_PARENT, 
                Gravity.CENTER);
        final View customNav = LayoutInflater.from(this).inflate(R.layout.abs_custom_bar, null);
		getSupportActionBar().setCustomView(customNav, lp);
		abs_back_btn = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.abs_back_btn);
		abs_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.abs_title);
		final Typeface title_typeface = Typeface.createFromAsset(getAssets(), "fonts/Lobster 1.4.ttf");
		abs_title.setTypeface(title_typeface);
		abs_right_btn = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.abs_right_btn);
		abs_back_btn.setOnClickListener(this);
		abs_back_btn.getLayoutParams().width = actionBarHeight;
		abs_right_btn.getLayoutParams().width = actionBarHeight;
	}
	
	@Override
	public void setTitle(int string_id){
		// An id of 0 is ignored, so the current title stays.
		if(string_id != 0)
			abs_title.setText(getResources().getString(string_id));
	}
	
	public void showAbsRightBtn(boolean show){
		if(show)
			abs_right_btn.setVisibility(ImageButton.VISIBLE);
		else
			abs_right_btn.setVisibility(ImageButton.GONE);	
	}
	
	public void setAbsRightBtnImage(int drawable_id){
		abs_right_btn.setImageResource(drawable_id);
	}
	
	@Override
	public void onClick(View v) {
		// Finishing is delayed by 300 ms, whereas onBackPressed finishes at once; both use the
		// same exit transition.
		handler.postDelayed(new Runnable() {          
			@Override
			public void run() {
				BaseActivity.this.finish();
				overridePendingTransition(R.animator.none1, R.animator.push_down_out);}
			}, 300);
	}
	
	@Override
	public void onBackPressed() {
		// super is not called; the activity finishes directly so the custom exit transition
		// applies.
		finish();			
		overridePendingTransition(R.animator.none1, R.animator.push_down_out);
	}
	
}
