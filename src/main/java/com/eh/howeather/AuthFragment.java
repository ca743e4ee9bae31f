/*
 * Shows the sign in and sign up form, posts the credentials to the server and, on success, stores
 * the session and opens MainActivity. The tag on sign_btn is the only mode state. The toggle
 * listener flips it, and the submit listener, UserAuthTask.doInBackground and its onPostExecute
 * read it to pick the endpoint, whether to send a nickname and which nickname to keep. A
 * successful reply sets HOWEATOKEN, which both follow-up requests put in their URLs.
 * updateRegistrationId sends the stored registration id, and GetUserDataTask fetches the money
 * value before the welcome toast and the switch to MainActivity.
 */
package com.eh.howeather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eh.helper.ExpandCollapseAnimation;
import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.viewModel.User;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthFragment extends Fragment {

	// tags of sign_btn: "signin" while in sign up mode, "signup" while in sign in mode
	private static final String SIGNIN = "signin";
	private static final String SIGNUP = "signup";
	
	/**
	 * Fade-in from alpha 0 to 1 over 1000 ms, starting 500 ms after it is started. It is built in
	 * onCreate and run on auth_input_layout once the view is inflated.
	 */
	private AlphaAnimation animation;
	private LinearLayout auth_input_layout;
	/**
	 * Static, so it is shared by every instance and outlives the fragment. UserAuthTask sets it
	 * before either follow-up request builds its URL from it.
	 */
	private static String HOWEATOKEN = null;	// token returned by the server after authentication
	static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	private final Handler handler = new Handler();
	private EditText mail_etxt, password_etxt, nickname_etxt;
	private Button auth_submit;
	private TextView sign_btn,sign_hint;
	private InputMethodManager imm;
	private Context mContext;
	private String nickname;
	/**
	 * Preference keys; the device id key is also the request parameter name in
	 * updateRegistrationId.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String DEVICE_ID = "device_id";
	/**
	 * Key under which GetUserDataTask stores the user's money value as a string.
	 */
	public static final String MY_MONEY = "coin";
	/**
	 * Sent as device_type in both the auth request and the device token update.
	 */
	private static final String DEVICE_TYPE = "2";
	private SharedPref sp;
	private static final String TAG_LOADING = "LoadingDialogFragment";
	private PostUtil postUtil;
	private Gson gson = new Gson();
	private String registrationId, deviceid;
	private String device_mail = null;
	
	public AuthFragment() {
		// Empty constructor required for fragment subclasses
    }

    public static AuthFragment newInstance() {
    	AuthFragment fragment = new AuthFragment();
        return fragment;
    }

    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {	
    	super.onCreate(savedInstanceState);
    	mContext = getActivity().getApplicationContext();
    	sp = SharedPref.newInstance();
		postUtil = PostUtil.getInstance(mContext);
		// Read once here. registrationId is what updateRegistrationId sends as device_token, so a
		// value saved later is not used until the fragment is created again.
		registrationId = sp.getMyPref(getActivity().getApplicationContext(), PROPERTY_REG_ID);
		deviceid = sp.getMyPref(getActivity().getApplicationContext(), DEVICE_ID);
		// keep the soft input keyboard hidden when the window gets focus
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.setStartOffset(500);
        // new user who has no account, device_mail/account is null
        device_mail = ((AuthActivity)getActivity()).getEmail(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_auth,container, false);
        auth_input_layout = (LinearLayout)v.findViewById(R.id.auth_input_layout);
		auth_input_layout.startAnimation(animation);
		mail_etxt = (EditText)v.findViewById(R.id.email_etxt);
		password_etxt = (EditText)v.findViewById(R.id.password_etxt);
		// only shown in sign up mode
		final View view2 = v.findViewById(R.id.view2);
		nickname_etxt = (EditText)v.findViewById(R.id.nickname_etxt);
		auth_submit = (Button)v.findViewById(R.id.auth_submit);
		sign_hint = (TextView)v.findViewById(R.id.sign_hint_txt);
		sign_btn = (TextView)v.findViewById(R.id.sign_btn);
		// Prefills the email with the address AuthActivity reports for the device, then moves
		// focus to the password field.
		mail_etxt.setText(device_mail);
		if(mail_etxt.getText() != null)
			password_etxt.requestFocus();
		sign_btn.setPaintFlags(sign_btn.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		sign_btn.setTag(SIGNIN);
		sign_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Captured before the mode changes so slideDownShowView knows which way to
				// animate: GONE means the nickname field is about to be revealed.
				int visibility = nickname_etxt.getVisibility();				
				// Tag SIGNIN means the form is in sign up mode, so this branch switches to sign
				// in: the texts change, the tag becomes SIGNUP and view2 is hidden. The else
				// branch reverses each of these steps.
				if(sign_btn.getTag().equals(SIGNIN)){
					auth_submit.setText(getResources().getString(R.string.auth_signin));
					sign_hint.setText(getResources().getString(R.string.signin_hint));
					sign_btn.setTag(SIGNUP);
					sign_btn.setText(getResources().getString(R.string.signup));					
					view2.setVisibility(View.GONE);
				}
				else{
					auth_submit.setText(getResources().getString(R.string.auth_signup));					
					sign_btn.setTag(SIGNIN);
					sign_hint.setText(getResources().getString(R.string.signup_hint));
					sign_btn.setText(getResources().getString(R.string.signin));
					view2.setVisibility(View.VISIBLE);
				}
				slideDownShowView(visibility, nickname_etxt);	
			}
			
		});
		
		auth_submit.setOnClickListener(new OnClickListener(){
			public void onClick(View clickedView) {			
				String email = mail_etxt.getText().toString();
				String password = password_etxt.getText().toString();
				nickname = nickname_etxt.getText().toString();
				// Checks run in the order email, password, nickname and stop at the first blank
				// one; trim() makes input of only whitespace count as blank.
				if(email.trim().isEmpty()){				
					postUtil.makeCustomToast("", 
										getString(R.string.no_email), 
										false, 
										Toast.LENGTH_SHORT).show();
				}
				else if(password.trim().isEmpty()){				
					postUtil.makeCustomToast("", 
										getString(R.string.no_password), 
										false, 
										Toast.LENGTH_SHORT).show();
				}
				else{
					String auth_url = "";
					// Tag SIGNUP means sign in mode, so the sign in endpoint is chosen. Only sign
					// up requires a nickname, and its early return skips the request entirely.
					if(sign_btn.getTag().equals(SIGNUP))
						auth_url = "signin/signin_service";
					else{
						auth_url = "signup/signup_service";
						if(nickname.trim().isEmpty()){
							postUtil.makeCustomToast("", 
													getString(R.string.no_nickname), 
													false, 
													Toast.LENGTH_SHORT).show();
							return;
						}
					}					
					// Parameters are positional (url, email, password, device type, nickname), and
					// doInBackground reads them by index, so this order must match. The nickname
					// is always passed but only sent in sign up mode.
					new UserAuthTask(){
						@Override
						protected void onPostExecute(String result){
							super.onPostExecute(result);
							
						}
					}.execute(
							auth_url, 
							email, 
							password, 
							DEVICE_TYPE,
							nickname);					
				}					
			}
		});

        return v;
    }
    
    /**
     * Runs the auth POST off the UI thread, with a blocking loading dialog around it, then handles
     * the reply on the UI thread. onPreExecute shows the dialog under TAG_LOADING, and
     * onPostExecute finds it by that same tag to dismiss it.
     */
    private class UserAuthTask extends AsyncTask<String, Long, String>{
		
		String result = null;
				
		@Override
		protected void onPreExecute(){
			// hide keyboard
	    	imm.hideSoftInputFromWindow (nickname_etxt.getWindowToken(), 0);	    	 
	    	imm.hideSoftInputFromWindow (password_etxt.getWindowToken(), 0);		    	
	    	imm.hideSoftInputFromWindow (mail_etxt.getWindowToken(), 0);	
		    // init LoadingDialogFragment
	    	LoadingDialogFragment loadingDF = LoadingDialogFragment.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.loading_auth));
			final FragmentManager fm = getActivity().getSupportFragmentManager();
			// Not cancelable, so the user can't close it while the request is in flight; only
			// onPostExecute dismisses it.
			loadingDF.setCancelable(false);					
			loadingDF.show(fm, TAG_LOADING);	
		}
		
		@Override
		protected void onPostExecute(String result){
			try{
				// Dismissed before the reply is parsed, so the dialog goes away for a null result
				// and for bad JSON too.
				DialogFragment LoadingDF = (DialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag(TAG_LOADING);			
				if(LoadingDF != null)
					LoadingDF.getDialog().dismiss();
				if(result != null){
					JSONObject jsonData = new JSONObject(result);
					// Both status and msg must be present even on success. If either is missing,
					// getString throws and the catch below only prints the trace, so no toast
					// appears.
					String status = jsonData.getString("status");
					String msg = jsonData.getString("msg");
					if(status.equals("ok")){
						final String user_id = jsonData.getString("user_id");
						// Disabled so another tap can't start a second auth while the follow-up
						// requests run.
						auth_submit.setEnabled(false);
						// Stored statically and in preferences before updateRegistrationId and
						// GetUserDataTask run, since both build their URLs from it.
						HOWEATOKEN = jsonData.getString("howeatoken");
						sp.setMyPref(getActivity(), "user_id", user_id);
						sp.setMyPref(getActivity(), "howeatoken", jsonData.getString("howeatoken"));
						final LinearLayout toast_layout = (LinearLayout) getActivity().getLayoutInflater().inflate(
							    R.layout.toast_layout, null);
						TextView titlet = (TextView)toast_layout.findViewById(R.id.toast_title_txt);
						final TextView dest = (TextView)toast_layout.findViewById(R.id.toast_description);
						final String device_id = jsonData.getString("device_id");						
						// signin successfully
						if(sign_btn.getTag().equals(SIGNUP)){
							sp.setMyPref(mContext, "nickname", jsonData.getString("user_nickname"));
							sp.setMyPref(mContext, DEVICE_ID, device_id);
							titlet.setText(getResources().getString(R.string.signin_msg));;
						}
						// signup successfully
						else{
							sp.setMyPref(getActivity(), "nickname", nickname);
							sp.setMyPref(getActivity(), DEVICE_ID, device_id);
							titlet.setText(getResources().getString(R.string.signup_msg));
						}
						
						// update device token in backend server
						updateRegistrationId(device_id);
						// Runs on the thread pool, so it proceeds alongside the token update
						// instead of queuing behind it. Its super.onPostExecute stores the money
						// value first. Only then are the toast (title only, description hidden)
						// and the switch to MainActivity, delayed by 100 ms, carried out.
						new GetUserDataTask(){
							@Override
							protected void onPostExecute(String result){
								super.onPostExecute(result);
								dest.setVisibility(View.GONE);
								Toast toast = new Toast(getActivity());							
								toast.setView(toast_layout);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								handler.postDelayed(new Runnable() {        
									@Override
									public void run() {
										Intent main = new Intent(getActivity(),MainActivity.class);
										getActivity().startActivity(main);
										getActivity().overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
									}
								}, 100);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								"user/get_one_user?howeatoken=" + HOWEATOKEN,
								user_id);
					}
					else	
						postUtil.makeCustomToast("", 
												msg, 
												false, 
												Toast.LENGTH_SHORT).show();	
				}
				else{
					((AuthActivity)getActivity()).checkConnection(getActivity());					
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected String doInBackground(String ...params) {
			
			// Stops before creating RestClient, which needs the activity.
			if (isCancelled() || getActivity() == null)
	            return null;
			RestClient restClient = new RestClient(getActivity());
			restClient.AddUrl(params[0]);
			try{
				restClient.AddParam("user_email", params[1]);
				restClient.AddParam("user_password", params[2]);
				restClient.AddParam("device_type", params[3]);
				// nickname is only sent when signing up
				if(!sign_btn.getTag().equals(SIGNUP))
					restClient.AddParam("user_nickname", params[4]);			
				restClient.Execute(RestClient.RequestMethod.POST);
				result = restClient.getResponse();
			}catch(Exception e){
				// A failed request leaves result null, so onPostExecute still dismisses the loading
				// dialog shown in onPreExecute.
			}
			return result;
		}	
	}
    
    /**
     * Sends the device id assigned by the server, together with registrationId as device_token, to
     * the backend. It runs on the thread pool and only logs the reply; a failure is neither
     * retried nor shown to the user.
     */
    private void updateRegistrationId(String device_id){
		new AsyncTask<String, Long, String>(){
			
			@Override
			protected String doInBackground(String ...params) {
				
				if (isCancelled() || getActivity() == null)
		            return "";
				String result = "";
				RestClient restClient = new RestClient(getActivity());
				restClient.AddUrl(params[0]);
				try{
					restClient.AddParam("device_type", params[1]);
					restClient.AddParam(DEVICE_ID, params[2]);
					restClient.AddParam("device_token", params[3]);
					restClient.Execute(RestClient.RequestMethod.POST);
					result = restClient.getResponse();
				}catch(Exception e){
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result){
				// Result is "" when the request fails or the fragment is detached, not null, so the
				// call always receives a string.
				Log.v("update device token", result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				"user/update_device_token?howeatoken=" + HOWEATOKEN,
				DEVICE_TYPE,
				device_id,
				registrationId);
	}
    
    /**
     * The direction comes from the visibility captured before the mode switch: GONE expands the
     * view, and any other value collapses it.
     */
    private void slideDownShowView(int visibility, View activateView){
		ExpandCollapseAnimation slideDownAnimation;
			// change to sign up
	    	if(visibility == View.GONE)
		    	slideDownAnimation = new ExpandCollapseAnimation(activateView,
		                300, // Duration of 300
		                0, getActivity()); // Expand Animation
		    // change to sign in
	    	else
		    	slideDownAnimation = new ExpandCollapseAnimation(activateView,
		                300, // Duration of 300
		                1, getActivity()); // Collapse Animation
	        activateView.startAnimation(slideDownAnimation);
	}
    
    /**
     * Fetches the user's record by user_id and stores the money value under MY_MONEY. The userdata
     * field holds a JSON array that Gson maps to User[], and only the first element is read. A
     * null result, a status other than ok, or a JSONException leaves the preference unchanged.
     */
    private class GetUserDataTask extends AsyncTask<String, Long, String>{
		
		String result = null;
		String userdata = null;
		
		@Override
		protected void onPostExecute(String result){
			
			if(result != null){
				try{					
					JSONObject jsonData =  new JSONObject(result);
					String status = jsonData.getString("status");
					if(status.equals("ok")){
						userdata = jsonData.getString("userdata");
						User[] user = gson.fromJson(userdata, User[].class);						
						sp.setMyPref(mContext, MY_MONEY, String.valueOf(user[0].user_money));							
					}
				}catch(JSONException e){
					e.printStackTrace();
				}	
			}			
		}
		
		@Override
		protected String doInBackground(String ...param) {
			
			if (isCancelled() || getActivity() == null)
	            return null;
			RestClient restClient = new RestClient(getActivity());
			restClient.AddUrl(param[0]);
			try{
				restClient.AddParam("user_id", param[1]);
				restClient.Execute(RestClient.RequestMethod.POST);
				result = restClient.getResponse();
			}catch(Exception e){
			}
			return result;
		}	
	}
}
