/*
 * Keeps the answer id as a fragment argument and reads it only when OK is pressed, so the id
 * survives recreation of the dialog. Both buttons cast the target fragment to
 * QuestionListFragment, so a target of that type must be set before showing.
 */
package com.eh.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eh.howeather.QuestionListFragment;
import com.eh.howeather.R;

/**
 * Confirms the best answer; the target QuestionListFragment sets it, or unchecks its toggle.
 */
public class SetBestAnswerDialogFragment extends DialogFragment {
	/**
	 * Bundle key written by newInstance and read by the OK handler.
	 */
	private static final String ANSWER_ID = "answer_id";

	/**
	 * Create a new instance of SetBestAnswerDialogFragment.
	 */
	public static SetBestAnswerDialogFragment newInstance(String answer_id) {
		SetBestAnswerDialogFragment f = new SetBestAnswerDialogFragment();
		Bundle args = new Bundle();
		args.putString(ANSWER_ID, answer_id);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.best_answer_confirm_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((QuestionListFragment) getTargetFragment()).setBestAnswer(getArguments().getString(ANSWER_ID));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((QuestionListFragment) getTargetFragment()).cancelBestAnswer();
					}
				})
				.create();
	}
}
