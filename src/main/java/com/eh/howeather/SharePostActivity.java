/*
 * Builds and sends a weather share from the map position passed in the "latlng" extra. Picking a
 * type opens WeatherTypeFragment, the camera button stores a photo file path, and the accept
 * button starts SharePostTask with the position, type, text and that path. The task shows a
 * loading dialog, posts in the background and toasts the server's answer. It then closes the
 * dialog and finishes with RESULT_OK half a second later. mCurrentPhotoPath is the only state
 * shared between the camera flow and the post, and null means no photo is sent.
 */
package com.eh.howeather;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.TakePhotos;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new-share screen: a weather type picked in WeatherTypeFragment, a text and an optional camera
 * photo, posted at the "latlng" extra ("lat;lng"). It returns RESULT_OK once the post has answered.
 */
public class SharePostActivity extends HostActivity {
	/**
	 * Request code matched in onActivityResult to recognise the camera's answer.
	 */
	private static final int ACTION_TAKE_PHOTO_B = 1;
	private static final String TAG_WEATHER_TYPE = "WeatherTypeFragment";
	/**
	 * The same tag is used to show the dialog in onPreExecute and to find it again in
	 * onPostExecute.
	 */
	private static final String TAG_LOADING = "LoadingDialogFragment";

	private String[] latlng;
	private TextView weather_type_selected;
	private EditText share_content_edtxt;
	private ImageView share_photo_img;
	private TakePhotos takePhotos;
	/**
	 * Set just before the camera starts; cleared when file setup fails or the camera returns
	 * without RESULT_OK, so only a kept photo is posted.
	 */
	private String mCurrentPhotoPath = null;
	private PostUtil postUtil;
	/**
	 * Created with the activity on the main thread, so the delayed finish in onPostExecute runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.share_post_name);
		showAbsRightBtn(true);
		setAbsRightBtnImage(R.drawable.ic_action_accept);
		getLayoutInflater().inflate(R.layout.activity_share_post, activity_host);
		// The keyboard starts hidden even though the screen holds a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The extra must be present and split into at least two parts, latitude first:
		// "25.03;121.56" gives ["25.03", "121.56"], read as latlng[0] and latlng[1] when posting.
		latlng = getIntent().getStringExtra("latlng").split(";");
		postUtil = PostUtil.getInstance(getApplicationContext());
		takePhotos = TakePhotos.getInstance(getApplicationContext());
		weather_type_selected = (TextView) findViewById(R.id.weather_type_selected);
		share_content_edtxt = (EditText) findViewById(R.id.share_content_edtxt);
		share_photo_img = (ImageView) findViewById(R.id.share_photo_img);

		// The picker fills share_weather_btn and weather_type_selected, then removes itself and
		// pops this back stack entry.
		findViewById(R.id.share_weather_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				WeatherTypeFragment.newInstance(weather_type_selected.getText().toString())
						.show(ft, TAG_WEATHER_TYPE);
			}
		});

		findViewById(R.id.share_take_photo_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dispatchTakePictureIntent();
			}
		});

		abs_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posting is blocked until a weather type has been picked.
				if (weather_type_selected.getText().length() == 0) {
					postUtil.makeCustomToast("", getString(R.string.select_weather_reminder),
							false, Toast.LENGTH_SHORT).show();
					return;
				}
				// Argument order must match the params indexes read in doInBackground (0 latitude,
				// 1 longitude, 2 type, 3 text, 4 photo path or null).
				new SharePostTask().execute(latlng[0], latlng[1],
						weather_type_selected.getText().toString(),
						share_content_edtxt.getText().toString(), mCurrentPhotoPath);
			}
		});
	}

	/**
	 * The output file is created and its path kept before the camera starts. If file setup fails,
	 * the path is null and the camera is still launched, without EXTRA_OUTPUT.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File f = takePhotos.setUpPhotoFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		} catch (IOException e) {
			e.printStackTrace();
			mCurrentPhotoPath = null;
		}
		startActivityForResult(takePictureIntent, ACTION_TAKE_PHOTO_B);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTION_TAKE_PHOTO_B) {
			// On success the photo is scaled to half the screen width into the preview; on cancel
			// the prepared path is dropped so no empty file is posted.
			if (resultCode == RESULT_OK)
				takePhotos.handleBigCameraPhoto(SCREEN_WIDTH / 2, share_photo_img);
			else
				mCurrentPhotoPath = null;
		}
	}

	/**
	 * Posts the share (params: latitude, longitude, weather type, content, photo path or null);
	 * a non-cancelable loading dialog shows while it runs.
	 */
	private class SharePostTask extends AsyncTask<String, Long, String> {

		@Override
		protected void onPreExecute() {
			// hide keyboard
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					share_content_edtxt.getWindowToken(), 0);

			LoadingDialogFragment loadingDF = LoadingDialogFragment.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.loading_post));
			loadingDF.setCancelable(false);
			loadingDF.show(getSupportFragmentManager(), TAG_LOADING);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			RestClient client = new RestClient(SharePostActivity.this);
			// The token travels in the query string, while the share fields go as request
			// parameters.
			client.AddUrl("share/insert_share?howeatoken=" + HOWEATOKEN);
			try {
				client.AddParam("share_latitude", params[0]);
				client.AddParam("share_longitude", params[1]);
				client.AddParam("share_weather_type", params[2]);
				client.AddParam("share_content", params[3]);
				// Without a photo path no file parameter is added and no media scan happens.
				if (params[4] != null) {
					client.AddParam("theFile:file", params[4]);
					// The photo is scanned only when SAVE_PHOTO is set and reads true.
					if ((SAVE_PHOTO != null) && Boolean.valueOf(SAVE_PHOTO))
						takePhotos.scanPhoto(params[4]);
				}
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				// cancel task if exception happens
				cancel(true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// result is null when the request threw, and then no toast is shown.
			if (result != null) {
				try {
					// A reply of {"status":"ok"} gives the sent toast; any other status gives the
					// error toast; a reply without "status" throws JSONException and shows
					// nothing.
					if (new JSONObject(result).getString("status").equals("ok"))
						postUtil.makeCustomToast("", getString(R.string.share_sent), true, Toast.LENGTH_SHORT)
								.show();
					else
						postUtil.makeCustomToast("", getString(R.string.error_share_post), false,
								Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			DialogFragment LoadingDF = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_LOADING);
			// The dialog is looked up by tag rather than held in a field, and is only dismissed
			// when it is still attached.
			if (LoadingDF != null)
				LoadingDF.getDialog().dismiss();

			// Whatever the answer, the screen closes 500 ms after the dialog goes, reporting
			// RESULT_OK to the caller.
			handler.postDelayed(new Runnable() {
				public void run() {
					setResult(RESULT_OK, new Intent());
					finish();
					// Called right after finish so the exit uses these animations instead of the
					// default one.
					overridePendingTransition(R.animator.none1, R.animator.push_down_out);
				}
			}, 500);
		}
	}
}
