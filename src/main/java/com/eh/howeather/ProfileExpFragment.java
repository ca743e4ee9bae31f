/*
 * Shows where a user's experience points fall inside a fixed tier: the JSON user array passed in
 * as an argument is parsed, getExpSpan picks the tier's lower and upper bounds, and the start, end
 * and current values are drawn in a custom font beside a progress bar scaled to that tier. The
 * bar's range and fill are kept in the max and progress fields and applied on a posted runnable.
 * When no user data was given, only the spinner is shown and every experience view is hidden.
 */
package com.eh.howeather;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eh.helper.PostUtil;
import com.eh.viewModel.User;
import com.google.gson.Gson;

public class ProfileExpFragment extends Fragment {

	private final static String USER_DATA_EXTRA = "extra_user_data";
	private Context mContext;
	private Gson gsonUser = new Gson();
	private String mUserData;
	PostUtil postutil;
	Typeface exp_typeface;
	ProgressBar profile_exp_bar;
	/**
	 * Defaults used until onCreateView overwrites them; the runnable posted there reads these
	 * fields rather than locals.
	 */
	int max = 50;
	int progress = 0;

	public static ProfileExpFragment newInstance(String userdata) {

		ProfileExpFragment f = new ProfileExpFragment();
		Bundle args = new Bundle();
		args.putString(USER_DATA_EXTRA, userdata);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		postutil = PostUtil.getInstance(mContext);
		// The font is loaded once per fragment creation and shared by the three number views.
		exp_typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lobster 1.4.ttf");
		// get arguments
		mUserData = getArguments() != null ? getArguments().getString(USER_DATA_EXTRA) : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_profile_exp, container, false);
		ProgressBar pgb = (ProgressBar) v.findViewById(R.id.profile_progressBar1);
		TextView profile_exp_title = (TextView) v.findViewById(R.id.profile_exp_title);
		profile_exp_bar = (ProgressBar) v.findViewById(R.id.profile_exp_bar);
		TextView profile_exp_start = (TextView) v.findViewById(R.id.profile_exp_start);
		profile_exp_start.setTypeface(exp_typeface);
		TextView profile_exp_current = (TextView) v.findViewById(R.id.profile_exp_current);
		profile_exp_current.setTypeface(exp_typeface);
		TextView profile_exp_end = (TextView) v.findViewById(R.id.profile_exp_end);
		profile_exp_end.setTypeface(exp_typeface);

		// The bar starts at 0 out of 50 until user data supplies the tier's real range.
		profile_exp_bar.setProgress(0);
		profile_exp_bar.setMax(50);
		
		
		// Arguments are read in onCreate, so this branch depends on what newInstance was given.
		if (mUserData != null) {

			pgb.setVisibility(View.GONE);

			profile_exp_title.setVisibility(View.VISIBLE);
			profile_exp_bar.setVisibility(View.VISIBLE);
			profile_exp_start.setVisibility(View.VISIBLE);
			profile_exp_current.setVisibility(View.VISIBLE);
			profile_exp_end.setVisibility(View.VISIBLE);

			// The data is a JSON array, and only its first element is used.
			User[] user = gsonUser.fromJson(mUserData, User[].class);
			int[] expSpan = getExpSpan(user[0].user_exp);
			
			profile_exp_start.setText(String.valueOf(expSpan[0]));
			profile_exp_end.setText(String.valueOf(expSpan[1]));
			profile_exp_current.setText(String.valueOf(user[0].user_exp));

			// The bar shows progress inside the tier, not total experience: for user_exp 320 the
			// span is 200..500, so max is 300 and progress is 120.
			max = expSpan[1] - expSpan[0];
			progress = user[0].user_exp - expSpan[0];

			Handler progressBarHandler = new Handler();
			// The handler is bound to the thread running onCreateView, so this runs later from
			// that thread's queue.
			progressBarHandler.post(new Runnable() {
				@Override
				public void run() {
					// The max is set before the progress so the new progress is not clamped
					// against the old max of 50.
					profile_exp_bar.setMax(max);
					profile_exp_bar.setProgress(progress);
				}
			});

		} else {
			pgb.setVisibility(View.VISIBLE);

			profile_exp_title.setVisibility(View.GONE);
			profile_exp_bar.setVisibility(View.GONE);
			profile_exp_start.setVisibility(View.GONE);
			profile_exp_current.setVisibility(View.GONE);
			profile_exp_end.setVisibility(View.GONE);

		}

		return v;
	}

	/**
	 * Tiers are half-open ranges, lower bound included: 49 gives 0..50 and 50 gives 50..200.
	 * Values of 10000 or more use 999999 as the upper bound. A negative value matches no branch,
	 * so both bounds stay 0.
	 */
	private int[] getExpSpan(int current_exp) {

		int[] expSpan = new int[2];
		if (current_exp < 50 && current_exp >= 0) {
			expSpan[0] = 0;
			expSpan[1] = 50;
		} else if (current_exp < 200 && current_exp >= 50) {
			expSpan[0] = 50;
			expSpan[1] = 200;
		} else if (current_exp < 500 && current_exp >= 200) {
			expSpan[0] = 200;
			expSpan[1] = 500;
		} else if (current_exp < 1000 && current_exp >= 500) {
			expSpan[0] = 500;
			expSpan[1] = 1000;
		} else if (current_exp < 2000 && current_exp >= 1000) {
			expSpan[0] = 1000;
			expSpan[1] = 2000;
		} else if (current_exp < 5000 && current_exp >= 2000) {
			expSpan[0] = 2000;
			expSpan[1] = 5000;
		} else if (current_exp < 8000 && current_exp >= 5000) {
			expSpan[0] = 5000;
			expSpan[1] = 8000;
		} else if (current_exp < 10000 && current_exp >= 8000) {
			expSpan[0] = 8000;
			expSpan[1] = 10000;
		} else if (current_exp >= 10000) {
			expSpan[0] = 10000;
			expSpan[1] = 999999;
		}

		return expSpan;
	}
}
