/*
 * A dialog for the map settings: the share time, shown in a 24-hour TimePicker, and two switches
 * for showing shares and questions. The current values arrive as strings in the arguments.
 * onCreate splits the time, and onCreateView fills the widgets. Picker changes are copied into two
 * TextViews. On any dismissal, those texts and the switch states are compared with the values
 * captured at the start, and only changed settings are passed to the host. The host must be a
 * MainActivity. A screen view is sent to analytics each time the dialog starts.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class MapSettingFragment extends DialogFragment implements TimePicker.OnTimeChangedListener {

	/**
	 * Settings are kept as strings: the share time as "HH:MM" and each switch state as "true" or
	 * "false".
	 */
	private String SHARE_TIME = null;
	private String SHOW_SHARE = null;
	private String SHOW_QUESTION = null;
	/**
	 * The hour and minute captured at creation are the baseline that finishMapSetting compares
	 * against.
	 */
	private String hour;
	private String min;
	/**
	 * These views hold the picker's latest value, and finishMapSetting reads them rather than the
	 * picker.
	 */
	TextView timeHour;
	TextView timeMin;
	Switch share_switch;
	Switch question_switch;
	private static final String SCREEN_LABEL = "Map Setting Page"; //Constant for SCREEN_LABEL
	private static final String SHARE_TIME_PREF = "share_time_pref";
	private static final String SHOW_SHARE_PREF = "show_share_pref";
	private static final String SHOW_QUESTION_PREF = "show_question_pref";
	public MapSettingFragment(){}

	@Override
	public void onStart() {
		super.onStart();
		// Get handle to instance for communicating with EasyTracker.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// Set the screen name on the tracker.
		easyTracker.set(Fields.SCREEN_NAME, SCREEN_LABEL);
		easyTracker.send(MapBuilder.createAppView().build());
		Log.v("life", "on start");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Get handle to instance for communicating with EasyTracker.
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// Stop activity to send data to Google Analytics
		easyTracker.activityStop(getActivity());
	}

	public static MapSettingFragment newInstance(String share_time, String show_share, String show_question) {
		MapSettingFragment f = new MapSettingFragment();
		// Supply the current settings as arguments.
		Bundle args = new Bundle();
		args.putString(SHARE_TIME_PREF, share_time);
		args.putString(SHOW_SHARE_PREF, show_share);
		args.putString(SHOW_QUESTION_PREF, show_question);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.SHARE_TIME = getArguments() != null? getArguments().getString(SHARE_TIME_PREF):null;
		this.SHOW_SHARE = getArguments() != null? getArguments().getString(SHOW_SHARE_PREF):null;
		this.SHOW_QUESTION = getArguments() != null? getArguments().getString(SHOW_QUESTION_PREF):null;
		//HOUR:MIN
		String[] times = SHARE_TIME.split(":");
		if(times.length>1){
			this.hour=times[0];
			this.min=times[1];
		}else{
			this.hour="20";
			this.min="30";
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getResources().getString(R.string.map_setting));
		View v = inflater.inflate(R.layout.map_setting, container, false);
		// Consume all touches on the dialog content
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true consumes any touch that no child handles, so it stops at the
				// dialog's root view.
				return true;
			}
		});
		Button map_setting_btn=(Button) v.findViewById(R.id.map_setting_btn);
		timeHour = (TextView) v.findViewById(R.id.time_hour);
		timeMin = (TextView) v.findViewById(R.id.time_min);
		timeHour.setText(hour);
		timeMin.setText(min);
		TimePicker tp = (TimePicker) v.findViewById(R.id.map_time_picker);
		tp.setIs24HourView(true);
		// Hour and minute must be numeric strings; "05" parses to 5.
		tp.setCurrentHour(Integer.parseInt(hour));
		tp.setCurrentMinute(Integer.parseInt(min));
		tp.setClickable(false);
		// The listener is attached after the initial values are set, so only the user's changes
		// update the TextViews.
		tp.setOnTimeChangedListener(this);
		share_switch = (Switch) v.findViewById(R.id.share_switch);
		question_switch = (Switch) v.findViewById(R.id.question_switch);
		// toLowerCase lets "True" or "TRUE" turn the switch on. Any other value leaves it off, and
		// the string must not be null.
		share_switch.setChecked(SHOW_SHARE.toLowerCase().equals("true"));
		question_switch.setChecked(SHOW_QUESTION.toLowerCase().equals("true"));
		// Both listeners do nothing, so switch changes take effect only when the dialog is
		// dismissed.
		share_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		question_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
			}
		});
		
		map_setting_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// onDismiss applies the settings.
				dismiss();
			}
		});
		return v;
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The values have no zero padding, so 9:05 shows "9" and "5".
		timeHour.setText(String.valueOf(hourOfDay));
		timeMin.setText(String.valueOf(minute));
	}

	
	/**
	 * Replaces the baseline that finishMapSetting compares the share switch against.
	 */
	public void SHOW_SHARE(String show_share){
		this.SHOW_SHARE=show_share;
	}
	public void SHOW_QUESTION(String show_question){
		this.SHOW_QUESTION=show_question;
	}
	
	private void finishMapSetting(){
		// This is a string comparison, so a baseline of "05" against a picked "5" counts as a
		// change. On a change the new time is stored first, then the map shares are refreshed.
		if(!timeHour.getText().toString().equals(hour)||
				!timeMin.getText().toString().equals(min)){
			hour = timeHour.getText().toString();
			min = timeMin.getText().toString();
			((MainActivity) getActivity()).setShareTime(hour, min);
			((MainActivity) getActivity()).refreshMapShare();
		}
		// String.valueOf gives "true" or "false", and equals is case-sensitive, so only an exact
		// match counts as unchanged.
		if(!SHOW_SHARE.equals(String.valueOf(share_switch.isChecked())))
			((MainActivity) getActivity()).toggleMapShare(share_switch.isChecked());
		if(!SHOW_QUESTION.equals(String.valueOf(question_switch.isChecked())))
			((MainActivity) getActivity()).toggleMapQuestion(question_switch.isChecked());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal applies the settings, whether from the button, the back key or a tap
		// outside the dialog.
		finishMapSetting();
	}


}
