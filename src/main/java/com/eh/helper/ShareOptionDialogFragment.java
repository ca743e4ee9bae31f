package com.eh.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eh.howeather.R;
import com.eh.howeather.ShareListFragment;

/**
 * Options for one's own share: delete it or send it on, through the target ShareListFragment.
 */
public class ShareOptionDialogFragment extends DialogFragment {

	/**
	 * Create a new instance of ShareOptionDialogFragment.
	 */
	public static ShareOptionDialogFragment newInstance() {
		return new ShareOptionDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// No buttons here: picking an item runs the listener and dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setItems(R.array.share_option, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Indices follow R.array.share_option.
						ShareListFragment target = (ShareListFragment) getTargetFragment();
						// Every index other than 0 shares. A third entry in share_option would
						// need its own branch.
						if (which == 0)
							target.deleteStreamShare();
						else
							target.showStreamShareDialog();
					}
				})
				.create();
	}
}
