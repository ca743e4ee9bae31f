/*
 * Collects feedback text and posts it to the server. The send button is found in the host
 * activity, not in this fragment's layout. A tap on it with non-blank text starts
 * FeedbackSendTask. That task shows a loading dialog, sends the POST in the background and toasts
 * the server's status. The click handler's override of onPostExecute then dismisses the dialog
 * and, half a second later, sets RESULT_OK and finishes the activity. The token is read from the
 * arguments into a static field in onCreate and used when the request URL is built.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {

	private static String USER_ID = null;
	private static String HOWEATOKEN = null;
	private static final String USER_ID_PREF = "user_id_pref";
	private static final String HOWEATOKEN_PREF ="howeatoken_pref";
	private static final String TAG_LOADING = "LoadingDialogFragment";
	private ImageButton feedback_send_btn;
	private EditText feedback_content;
	private Context mContext;
	private PostUtil postUtil;
	private final Handler handler = new Handler();
	public FeedbackFragment(){}
	
	/**
	 * The id and token go into the arguments bundle, so a re-created fragment still has them when
	 * onCreate copies them into the static fields.
	 */
	public static FeedbackFragment newInstance(String user_id, String howeatoken) {
	    FeedbackFragment f = new FeedbackFragment();

	    Bundle args = new Bundle();
	    args.putString(USER_ID_PREF, user_id);
	    args.putString(HOWEATOKEN_PREF, howeatoken);
	    
	    f.setArguments(args);

	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=getActivity().getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		// Kept across a rotation, so a running send finishes on the new activity.
		setRetainInstance(true);
		// Without arguments both stay null, and string concatenation then puts "null" into the
		// token query parameter.
		USER_ID = getArguments() != null? getArguments().getString(USER_ID_PREF):null;
		HOWEATOKEN = getArguments() != null? getArguments().getString(HOWEATOKEN_PREF):null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_feedback, container, false);
		
		if(getActivity()!=null){
			//set up share EditText
			feedback_content = (EditText) v.findViewById(R.id.feedback_content);
			feedback_content.requestFocus();
			// Keeps the soft keyboard open, so the focused field can be typed into at once.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			// The lookup goes through the activity because the button belongs to its action bar
			// layout, so the activity's view must already contain abs_right_btn.
			feedback_send_btn = (ImageButton) getActivity().findViewById(R.id.abs_right_btn);
			feedback_send_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
			    	String content = feedback_content.getText().toString();
					// Whitespace-only text such as "   " trims to empty, so nothing is sent and
					// nothing is shown.
					if(content!=null&&!content.trim().isEmpty()){
						// Disabled at the first tap, so repeated taps start no second task.
						feedback_send_btn.setEnabled(false);
						// params[0] is the relative URL with the token as a query parameter, and
						// params[1] is the raw feedback text.
						new FeedbackSendTask(){
							@Override
							protected void onPostExecute(String result) {
								// The super call shows the success or failure toast before the
								// dialog is closed.
								super.onPostExecute(result);
								feedback_send_btn.setEnabled(false);
								//stop LoadingDialogFragment
								DialogFragment LoadingDF = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_LOADING);
								if (LoadingDF!= null)
									LoadingDF.getDialog().dismiss();
								
								// The activity closes 500 ms after the dialog is dismissed.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Set return intent to activity
										Intent backIt = new Intent();
										// This runs after every completed task, including a null
										// or failed result, so the caller always gets RESULT_OK
										// with an empty intent.
										getActivity().setResult(Activity.RESULT_OK, backIt);
										getActivity().finish();
										getActivity().overridePendingTransition(R.animator.none1, R.animator.scale_out); 
									}
								}, 500);
								
							}
						}.execute("feedback/insert_feedback?howeatoken="+HOWEATOKEN,content);
					}
				}
			});
		}
		return v;
	}
	
	/**
	 * This inner class uses the fragment's activity and string resources, so it expects the
	 * fragment to stay attached while the task runs.
	 */
	private class FeedbackSendTask extends AsyncTask<String, Long, String> {
		String result = null;
		@Override
		protected void onPreExecute() {
			LoadingDialogFragment loadingDF = LoadingDialogFragment.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.loading_send));
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Not cancellable, so the dialog stays up until onPostExecute finds it by TAG_LOADING.
			loadingDF.setCancelable(false);
			loadingDF.show(fm, TAG_LOADING);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// A null result, from a detached fragment or a failed request, shows the failure toast.
				if (result != null){
					JSONObject feedback_result = new JSONObject(result);
					String toast_des;
					// Any status other than "ok" gives the failure toast. A response with no
					// "status" key throws JSONException, which is caught below, and then no toast
					// appears.
					if(feedback_result.getString("status").equals("ok")){
						toast_des=getString(R.string.feedback_ok);
					}else
						toast_des=getString(R.string.feedback_fail);
					postUtil.makeCustomToast("", toast_des, false, Toast.LENGTH_SHORT).show();
				} else
					postUtil.makeCustomToast("", getString(R.string.feedback_fail), false, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(getActivity()==null||isCancelled())
				result = null;
			else{
				// RestClient is built with the activity, which is why the attachment check above
				// comes first.
				RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					client.AddParam("feedback_content", params[1]);
					client.Execute(RestClient.RequestMethod.POST);
					result = client.getResponse();
				} catch (Exception e) {
					// A failed request leaves result null; onPostExecute still closes the loading
					// dialog.
				}
			}
			return result;
		}

	}
}
