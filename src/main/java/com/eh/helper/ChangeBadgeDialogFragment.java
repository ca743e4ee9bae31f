/*
 * Builds a confirm dialog for one badge. The medal id travels as a string argument and is parsed
 * only to pick the badge icon and title from PostUtil. On OK it goes back unchanged, with the
 * target request code. A target fragment must be set before showing, or OK throws
 * NullPointerException.
 */
package com.eh.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eh.howeather.R;

/**
 * Shows a badge and asks to wear it; OK hands "medal_id" back to the target fragment's
 * onActivityResult.
 */
public class ChangeBadgeDialogFragment extends DialogFragment {
	private static final String MEDAL_ID = "medal_id";

	/**
	 * Create a new instance of ChangeBadgeDialogFragment.
	 */
	public static ChangeBadgeDialogFragment newInstance(String medal_id) {
		ChangeBadgeDialogFragment f = new ChangeBadgeDialogFragment();
		Bundle args = new Bundle();
		args.putString(MEDAL_ID, medal_id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id must be a decimal medal index, or parseInt throws NumberFormatException; for
		// example "3" picks badge3 and the fourth badge name.
		final String medal_id = getArguments().getString(MEDAL_ID);
		int medal = Integer.parseInt(medal_id);
		PostUtil postUtil = PostUtil.getInstance(getActivity().getApplicationContext());
		return new AlertDialog.Builder(getActivity())
				.setIcon(new BitmapDrawable(getResources(), postUtil.getBadgeImg(medal, 0, 0)))
				.setTitle(postUtil.getBadgeName(medal))
				.setMessage(R.string.change_badge_confirm_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The string, not the parsed int, is sent back, so the receiver reads it
						// with getStringExtra; Cancel calls nothing.
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
								new Intent().putExtra(MEDAL_ID, medal_id));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
