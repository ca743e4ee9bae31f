/*
 * Shows a user's profile, made of a badge image, a badge name and a nickname, taken from a JSON
 * user string passed in through the fragment arguments. Callers build the fragment with
 * newInstance, which stores the JSON and a nickname in the argument bundle. onCreate reads them
 * back and loads a font and the PostUtil helper. onCreateView then either fills the views from the
 * first parsed user or, when no JSON was given, shows only the progress bar.
 */
package com.eh.howeather;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eh.helper.PostUtil;
import com.eh.viewModel.User;
import com.google.gson.Gson;

public class ProfileUserFragment extends Fragment {
	//Init
	PostUtil postutil;
	private Gson gsonUser = new Gson();
	private Context mContext;
	
	//font
	private Typeface user_typeface;
	
	//UserData
	private String mUserData;
	private static String USER_NICKNAME = null;
	//Bundle
	private static final String USER_DATA_EXTRA = "extra_user_data";
	private static final String USER_NICKNAME_PREF = "user_nickname_pref";


	/**
	 * The values go through the argument bundle, which the framework keeps when it re-creates the
	 * fragment. Either string may be null, and onCreate then leaves the matching field null.
	 */
	public static ProfileUserFragment newInstance(String userdata,
			String user_nickname) {
		ProfileUserFragment f = new ProfileUserFragment();
		Bundle args = new Bundle();
		args.putString(USER_DATA_EXTRA, userdata);
		args.putString(USER_NICKNAME_PREF, user_nickname);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		postutil = PostUtil.getInstance(mContext);
		this.USER_NICKNAME = (getArguments() != null ? getArguments().getString(
				USER_NICKNAME_PREF) : null);
		this.mUserData = (getArguments() != null ? getArguments().getString(
				USER_DATA_EXTRA) : null);
		// Loaded once per fragment instance from the app's assets and applied to the nickname view
		// in onCreateView.
		this.user_typeface = Typeface.createFromAsset(
				mContext.getAssets(), "fonts/Lobster 1.4.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_profile_user, container,
				false);
		final ProgressBar pgb = (ProgressBar) v
				.findViewById(R.id.profile_progressBar);
		final ImageView badge_image = (ImageView) v
				.findViewById(R.id.profile_badge);
		final TextView profile_nickname = (TextView) v
				.findViewById(R.id.profile_nickname);
		profile_nickname.setTypeface(this.user_typeface);
		final TextView profile_badge_name = (TextView) v
				.findViewById(R.id.profile_badge_name);

		// A non-null string is parsed as a JSON array of User, and only element 0 supplies the
		// medal and nickname. With null, the three content views are hidden and the progress bar
		// stays visible.
		if (mUserData != null) {
			pgb.setVisibility(View.GONE);
			badge_image.setVisibility(View.VISIBLE);
			profile_nickname.setVisibility(View.VISIBLE);
			profile_badge_name.setVisibility(View.VISIBLE);

			User[] user = gsonUser.fromJson(mUserData, User[].class);
			int width = badge_image.getWidth();
			int height = badge_image.getHeight();
			// The same medal value drives both the badge bitmap and, below, its display name
			// through the PostUtil helper.
			badge_image.setImageBitmap(postutil.getBadgeImg(
					user[0].user_medal, width, height));

			profile_nickname.setText(user[0].user_nickname);
			profile_badge_name.setText(postutil
					.getBadgeName(user[0].user_medal));
		} else {
			pgb.setVisibility(View.VISIBLE);
			badge_image.setVisibility(View.GONE);
			profile_nickname.setVisibility(View.GONE);
			profile_badge_name.setVisibility(View.GONE);
		}

		return v;
	}
}
