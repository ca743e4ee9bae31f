/*
 * Shows a progress dialog that cannot be cancelled and spins indefinitely, with the message that
 * setLoadingMessage stored before the dialog was created.
 */
package com.eh.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LoadingDialogFragment extends DialogFragment {
	
	/**
	 * Stays null until it is set. It is read only in onCreateDialog, so changing it afterwards
	 * does not update a dialog already showing.
	 */
	String loading_message = null;
	
	/**
	 * Create a new instance of LoadingDialogFragment.
	 */
	public static LoadingDialogFragment newInstance() {
		LoadingDialogFragment f = new LoadingDialogFragment();
		return f;
	}

	// Getter
	public String getLoadingMessage() {
		return this.loading_message;
	}

	// Setter
	public void setLoadingMessage(String msg) {
		this.loading_message = msg;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getLoadingMessage());
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);

		return dialog;
	}


}
