package com.eh.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;

import com.eh.howeather.QuestionPostFragment;
import com.eh.howeather.R;

/**
 * Confirms that notifying the people nearby costs a coin. OK lets the target QuestionPostFragment
 * check the balance; Cancel turns its notify toggle back off.
 */
public class CostConfirmDialogFragment extends DialogFragment {

	/**
	 * Create a new instance of CostConfirmDialogFragment.
	 */
	public static CostConfirmDialogFragment newInstance() {
		return new CostConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The target must be a QuestionPostFragment whose view holds notify_toggle. Both buttons
		// cast it without a check.
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.cost_confirm_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((QuestionPostFragment) getTargetFragment()).checkUserMoney();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Only the Cancel button unchecks the toggle. Dismissing with back or outside
					// leaves it as it was.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((CompoundButton) getTargetFragment().getView().findViewById(R.id.notify_toggle))
								.setChecked(false);
					}
				})
				.create();
	}
}
