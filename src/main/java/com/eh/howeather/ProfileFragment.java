/*
 * Shows a user profile, either the signed-in user's or another user's, chosen by the current_user
 * argument. onCreate reads the arguments, builds the pager adapter and starts two parallel POST
 * requests: one for the user's data and one for their medals. The user data task fills the
 * counters, keeps the parsed user array, stores the coin value for the signed-in user and hands
 * the JSON to the adapter, which rebuilds its pages. The medal task adds one row per medal. For
 * the signed-in user, tapping a row opens a change-badge dialog, whose result comes back through
 * onActivityResult. That result updates the local user, refreshes the pages and sends the new
 * medal to the server.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eh.helper.ChangeBadgeDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.viewModel.Medal;
import com.eh.viewModel.User;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	/**
	 * Blocks repeated dialog opens; the handler resets it 500 ms after each open.
	 */
	boolean cgshow = false;
	final Handler handler = new Handler();
	
	private static final String HOWEATOKEN_PREF = "howeatoken_pref";
	private static final String USER_ID_PREF = "user_id_pref";
	private static final String USER_NICKNAME_PREF = "user_nickname_pref";

	/**
	 * The tag is how showChangeBadgeDialog finds a dialog that is already showing in the
	 * activity's fragment manager.
	 */
	private static final String TAG_CHANGE_BADGE = "EnableLocationDialogFragment";
	/**
	 * The request code given to setTargetFragment, which onActivityResult matches.
	 */
	private static final int DIALOG_FRAGMENT = 5;

	public static final String TAG = ProfileFragment.class.getSimpleName();
	public static final String MY_MONEY = "coin";
	public static final String CURRENT_USER = "current_user";
	public static final String SELECTED_USER_ID = "selected_user_id";
	
	/**
	 * Each instance keeps the values set by its own onCreate; its pager adapter reads them too.
	 */
	private String HOWEATOKEN = null;
	private String USER_ID = null;
	private String USER_NICKNAME = null;
	/**
	 * The adapter reads it in its constructor to decide how many pages there are.
	 */
	private Boolean mCurrentUser;

	/**
	 * Set only by a successful user data response; onActivityResult edits its first element.
	 */
	private User[] user;
	private String mSelectedUserId;
	private String userdata = null;
	private Context mContext;
	private Gson gson = new Gson();
	private Typeface num_typeface;
	private PostUtil postUtil;
	private SharedPref sp;
	/**
	 * Becomes true only when the user data request finishes, whatever its result; until then the
	 * coin button ignores clicks.
	 */
	private boolean to_coin_page = false;
	
	private ProfileFragmentAdapter mAdapter;
	private ViewPager mPager;
	private PageIndicator mIndicator;

	TextView profile_answer_txt, profile_rank_txt, profile_share_txt;
	TextView profile_weather_txt;
	LinearLayout weather_map_btn, profile_coin_btn;
	LinearLayout profile_badge_list;
	View separater;
	ProgressBar badge_pgb;

	/**
	 * The preference key names double as bundle keys for the token, user id and nickname.
	 */
	public static ProfileFragment newInstance(boolean current_user, String selected_user_id, String howeatoken, String user_id, String user_nickname) {

		ProfileFragment f = new ProfileFragment();
		Bundle args = new Bundle();
		
		args.putBoolean(CURRENT_USER, current_user);
		args.putString(SELECTED_USER_ID, selected_user_id);
		args.putString(HOWEATOKEN_PREF, howeatoken);
		args.putString(USER_ID_PREF, user_id);
		args.putString(USER_NICKNAME_PREF, user_nickname);
		
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset on every creation so the coin button waits for a fresh load.
		to_coin_page = false;
		
		mContext = getActivity().getApplicationContext();
		sp = SharedPref.newInstance();
		postUtil = PostUtil.getInstance(mContext);
		// get arguments
		HOWEATOKEN = getArguments() != null ? getArguments().getString(HOWEATOKEN_PREF) : null;
		USER_ID = getArguments() != null ? getArguments().getString(USER_ID_PREF) : null;
		USER_NICKNAME = getArguments() != null ? getArguments().getString(USER_NICKNAME_PREF) : null;
		
		// A missing key gives false; null comes only from having no arguments at all.
		mCurrentUser = getArguments() != null ? getArguments().getBoolean(CURRENT_USER) : null;
		mSelectedUserId = getArguments() != null ? getArguments().getString(SELECTED_USER_ID) : null;

		mContext = getActivity().getApplicationContext();
		num_typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Lobster 1.4.ttf");

		// Must come after mCurrentUser is read, because the adapter's constructor uses it to size
		// the pager.
		mAdapter = new ProfileFragmentAdapter(getActivity().getSupportFragmentManager());
		// AsyncTask to retrieve data
		new GetUserDataTask() {
			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				to_coin_page = true;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "user/get_one_user?howeatoken=" + HOWEATOKEN, mSelectedUserId);

		new GetUserMedalTask() {
			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "user/get_user_medal?howeatoken=" + HOWEATOKEN, mSelectedUserId);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_profile, container, false);

		if (getActivity() != null) {
			
			mPager = (ViewPager) v.findViewById(R.id.pager);

			// With one page kept on each side, both pages of the signed-in user's two-page profile
			// stay alive.
			mPager.setOffscreenPageLimit(1);

			mPager.setAdapter(mAdapter);

			CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

			mIndicator = indicator;
			mIndicator.setViewPager(mPager);

			profile_answer_txt = (TextView) v.findViewById(R.id.profile_answer_txt);
			profile_answer_txt.setTypeface(num_typeface);

			profile_rank_txt = (TextView) v.findViewById(R.id.profile_rank_txt);
			profile_rank_txt.setTypeface(num_typeface);

			profile_share_txt = (TextView) v.findViewById(R.id.profile_share_txt);
			profile_share_txt.setTypeface(num_typeface);

			badge_pgb = (ProgressBar) v.findViewById(R.id.profile_badge_pgb);

			profile_weather_txt = (TextView) v.findViewById(R.id.profile_weather_txt);

			weather_map_btn = (LinearLayout) v.findViewById(R.id.weather_map_btn);

			separater = v.findViewById(R.id.profile_separater);

			profile_coin_btn = (LinearLayout) v.findViewById(R.id.profile_coin_btn);

			// Only the signed-in user sees the coin button and its separator; others get the
			// weather map label.
			if (mCurrentUser) {
				profile_weather_txt.setText(getActivity().getResources().getString(R.string.profile_my_weather));
				separater.setVisibility(View.VISIBLE);
				profile_coin_btn.setVisibility(View.VISIBLE);
			} else {
				profile_weather_txt.setText(getActivity().getResources().getString(R.string.profile_weather_map));
				separater.setVisibility(View.GONE);
				profile_coin_btn.setVisibility(View.GONE);
			}

			// The settings button belongs to the activity's layout, so each view creation replaces
			// its listener.
			ImageButton setting_btn = (ImageButton) getActivity().findViewById(R.id.abs_right_btn);
			setting_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent pi = new Intent(getActivity(), SettingActivity.class);
					getActivity().startActivity(pi);
					getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
				}
			});

			weather_map_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent pi = new Intent(getActivity(), WeatherMapActivity.class);
					pi.putExtra(SELECTED_USER_ID, mSelectedUserId);
					getActivity().startActivity(pi);
					getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
				}
			});
			
			profile_coin_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(to_coin_page){
						Intent mci = new Intent(getActivity(), MyCoinActivity.class);
						// Passes the coin value the user data task stored in shared preferences.
						mci.putExtra(MY_MONEY, sp.getMyPref(mContext, MY_MONEY));
						getActivity().startActivity(mci);
						getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
					}
				}
			});
			
			profile_badge_list = (LinearLayout) v.findViewById(R.id.profile_badge_list);
		}
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results from the change-badge dialog are handled.
		switch (requestCode) {
			case DIALOG_FRAGMENT:
				if (resultCode == Activity.RESULT_OK) {
					String medal_id = data.getExtras().getString("medal_id");
					// Until the user data task has filled user, a pick is ignored.
					if (medal_id != null && !medal_id.isEmpty() && user != null) {
						// The local copy is updated first and re-serialized. Because the adapter
						// returns POSITION_NONE, notifyDataSetChanged then recreates the pages
						// with the new medal before the server is told.
						user[0].user_medal = Integer.parseInt(medal_id);
						userdata = gson.toJson(user);
						mAdapter.setUserData(userdata);
						mAdapter.notifyDataSetChanged();
						changePrimaryBadget(medal_id);
					}
				}
				break;
		}
	}

	/**
	 * Uses the default executor and posts the signed-in user's USER_ID, not the viewed user's id.
	 * The outcome is reported by the task's toast.
	 */
	public void changePrimaryBadget(final String medal_id) {
		new SetPrimaryBadgeTask() {
			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
			}
		}.execute("user/update_user_medal?howeatoken=" + HOWEATOKEN, USER_ID, medal_id);
	}

	/**
	 * When a dialog with the tag already exists, it is dismissed instead of showing a second one.
	 */
	private void showChangeBadgeDialog(String medal_id) {
		if (!cgshow) {
			cgshow = true;

			DialogFragment changeBadgeFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_BADGE);
			// Create and show the dialog.
			if (changeBadgeFragment == null) {
				changeBadgeFragment = ChangeBadgeDialogFragment.newInstance(medal_id);
				changeBadgeFragment.setTargetFragment(this, DIALOG_FRAGMENT);
				changeBadgeFragment.show(getActivity().getSupportFragmentManager(), TAG_CHANGE_BADGE);
			} else {
				changeBadgeFragment.getDialog().dismiss();
			}

			handler.postDelayed(new Runnable() {
				public void run() {
					cgshow = false;
				}
			}, 500);
		}
	}

	/**
	 * Pages are created from the current data string, which stays null until user data arrives.
	 * ProfileExpFragment shows its spinner for null.
	 */
	public class ProfileFragmentAdapter extends FragmentStatePagerAdapter {

		private String[] CONTENT = null;

		private int mCount = 0;
		private String data = null;

		public ProfileFragmentAdapter(FragmentManager fm) {
			super(fm);

			// The signed-in user gets a user page and an experience page; others get only the user
			// page.
			if (mCurrentUser) {
				CONTENT = new String[] { "USER", "EXP" };
				mCount = CONTENT.length;
			} else {
				CONTENT = new String[] { "USER" };
				mCount = CONTENT.length;
			}
		}

		public void setUserData(String userdata) {
			data = userdata;
		}

		/**
		 * Position 0 is the user page and 1 is the experience page; any other position falls back
		 * to the user page.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = ProfileUserFragment.newInstance(data, USER_NICKNAME);
					break;
				case 1:
					fragment = ProfileExpFragment.newInstance(data);
					break;
				default:
					fragment = ProfileUserFragment.newInstance(data, USER_NICKNAME);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * Reporting every page as gone makes the pager destroy and rebuild each one on
		 * notifyDataSetChanged, which is how new data reaches them through newInstance.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT when setCount raises the count: with two
			// titles, position 2 maps to 0 and shows USER.
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		/**
		 * Counts outside 1..10 are ignored.
		 */
		public void setCount(int count) {
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}
	}

	private class GetUserMedalTask extends AsyncTask<String, Long, String> {

		String result = null;
		String userMedal = null;

		/**
		 * The spinner is hidden before parsing, so it disappears even when the response is null or
		 * not ok. The result field holds a JSON array of medals as a string.
		 */
		@Override
		protected void onPostExecute(final String result) {

			try {
				badge_pgb.setVisibility(View.GONE);

				if (result != null) {
					JSONObject jsonData = new JSONObject(result);
					final String status = jsonData.getString("status");
					if (status.equals("ok")) {

						userMedal = jsonData.getString("result");

						Medal[] medal = gson.fromJson(userMedal, Medal[].class);
						if (medal.length > 0) {
							if(getActivity() !=null){
								for (final Medal m : medal) {
									final LinearLayout badge_detail_view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.badge_detail, null);
									ImageView badge_img = (ImageView) badge_detail_view.findViewById(R.id.badge_detail_image);
									// Read from a freshly inflated row that has not been laid out,
									// and passed to postUtil as the image size.
									int width = badge_img.getWidth();
									int height = badge_img.getHeight();
									badge_img.setImageBitmap(postUtil.getBadgeImg(m.medal_id, width, height));
									final TextView badge_name = (TextView) badge_detail_view.findViewById(R.id.badge_detail_name);
									badge_name.setText(postUtil.getBadgeName(m.medal_id));
									// The tag carries the medal id to the touch handler, which
									// hands it to the dialog.
									badge_name.setTag(m.medal_id);
									final TextView badge_description = (TextView) badge_detail_view.findViewById(R.id.badge_datail_description);
									badge_description.setText(postUtil.getBadgeDescription(m.medal_id));
									
									if(mCurrentUser){
										badge_detail_view.setOnTouchListener(new View.OnTouchListener() {
											@Override
											public boolean onTouch(View v, MotionEvent event) {

												// MOVE events are returned unconsumed. DOWN
												// highlights the row, UP or CANCEL restores its
												// colors, and only UP opens the dialog.
												boolean handled = true;

												if (event.getAction() == MotionEvent.ACTION_MOVE) {
													handled = false;
												} else {
													if (event.getAction() == MotionEvent.ACTION_DOWN) {
														badge_detail_view.setBackgroundColor(getActivity().getResources().getColor(R.color.grey1));
														badge_description.setTextColor(getActivity().getResources().getColor(R.color.black));
														badge_name.setTextColor(getActivity().getResources().getColor(R.color.black));
													}
													if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
														badge_detail_view.setBackgroundColor(getActivity().getResources().getColor(R.color.grey3));
														badge_description.setTextColor(getActivity().getResources().getColor(R.color.grey11));
														badge_name.setTextColor(getActivity().getResources().getColor(R.color.grey4));

														if (event.getAction() == MotionEvent.ACTION_UP) {
															showChangeBadgeDialog(badge_name.getTag().toString());
														}
													}
												}

												return handled;
											}
										});
									}

									// Rows are appended, so a second successful run would add the
									// medals again.
									profile_badge_list.addView(badge_detail_view);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A request failure or a missing activity returns null.
		 */
		@Override
		protected String doInBackground(final String... params) {
			String rs = null;
			if (!isCancelled() && getActivity() != null) {
				RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					client.AddParam("user_id", params[1]);
					client.Execute(RestClient.RequestMethod.POST);
					// A failed request leaves result null, because the exception is swallowed
					// here.
					result = client.getResponse();
				} catch (final Exception e) {
				}
				rs = result;
			}
			return rs;
		}
	}

	private class SetPrimaryBadgeTask extends AsyncTask<String, Long, String> {

		String result = null;

		@Override
		protected void onPostExecute(final String result) {

			if (result != null) {
				try {
					JSONObject jsonData = new JSONObject(result);
					final String status = jsonData.getString("status");
					// msg is read before status is checked, so a response without msg raises
					// JSONException and shows no toast.
					final String msg = jsonData.getString("msg");
					if (status.equals("ok")) {

						String status_txt = getString(R.string.update_badge_ok);
						postUtil.makeCustomToast("", status_txt, false, Toast.LENGTH_SHORT).show();
					} else {
						postUtil.makeCustomToast("", msg, false, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(final String... params) {
			String rs = null;
			if (!isCancelled() && getActivity() != null) {
				RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					client.AddParam("user_id", params[1]);
					client.AddParam("user_medal", params[2]);
					client.Execute(RestClient.RequestMethod.POST);
					result = client.getResponse();
				} catch (final Exception e) {
				}
				rs = result;
			}
			return rs;
		}
	}

	private class GetUserDataTask extends AsyncTask<String, Long, String> {

		String result = null;
		String userdata = null;

		@Override
		protected void onPostExecute(final String result) {

			if (result != null) {
				try {
					JSONObject jsonData = new JSONObject(result);
					final String status = jsonData.getString("status");
					if (status.equals("ok")) {

						final int user_answer_count = Integer.parseInt(jsonData.getString("user_answer_count"));
						final int user_rank = Integer.parseInt(jsonData.getString("user_rank"));
						final int user_share_count = Integer.parseInt(jsonData.getString("user_share_count"));

						profile_answer_txt.setText(String.valueOf(user_answer_count));
						profile_rank_txt.setText(String.valueOf(user_rank));
						profile_share_txt.setText(String.valueOf(user_share_count));
						
						// This is the task's own userdata field, not the fragment's; the adapter
						// receives it directly.
						userdata = jsonData.getString("userdata");
						// Stored on the fragment so onActivityResult can change the medal later.
						user = gson.fromJson(userdata, User[].class);

						// sync user coin
						
						if(mCurrentUser){
							// Saved as a string under the coin key, which the coin button reads
							// back.
							sp.setMyPref(mContext, MY_MONEY,  String.valueOf(user[0].user_money));	
						}
						
						// The adapter is touched only while the fragment is attached to an
						// activity.
						if(getActivity() !=null){
							mAdapter.setUserData(userdata);
							mAdapter.notifyDataSetChanged();
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(final String... params) {
			// Returns null when the task is cancelled or the fragment is detached; params[0] is
			// the URL and params[1] the user id.
			String rs = null;
			if (!isCancelled() && getActivity() != null) {
				RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					client.AddParam("user_id", params[1]);
					client.Execute(RestClient.RequestMethod.POST);
					result = client.getResponse();
				} catch (final Exception e) {
				}
				rs = result;
			}
			return rs;
		}
	}
}
