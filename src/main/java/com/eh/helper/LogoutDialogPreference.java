package com.eh.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Confirmation dialog row whose button clicks go to one listener, together with this
 * preference's own dialog, so the listener can tell it by getDialog().
 */
public class LogoutDialogPreference extends DialogPreference {
	private DialogInterface.OnClickListener mListener;

	public LogoutDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// super first, so the preference records the pressed button before the listener acts.
		super.onClick(dialog, which);
		// setOnClickListener must be called before the dialog opens. A null listener throws here.
		mListener.onClick(dialog, which);
	}
}
