package com.eh.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.eh.howeather.R;

/**
 * Asks to turn location on and opens the location settings for it.
 */
public class EnableLocationDialogFragment extends DialogFragment {

	/**
	 * MainActivity looks for a location again when this request returns.
	 */
	private static final int ACTION_LOCATION_REQUEST = 1;

	/**
	 * Create a new instance of EnableLocationDialogFragment.
	 */
	public static EnableLocationDialogFragment newInstance() {
		return new EnableLocationDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.enable_location_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Started from the activity, not this fragment, so request 1 returns to
						// the activity's onActivityResult. The dialog itself gets no result.
						getActivity().startActivityForResult(
								new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTION_LOCATION_REQUEST);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
