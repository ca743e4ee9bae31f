/*
 * Offers a list of posting choices. On a tap, it dismisses itself and asks the host activity to
 * open either the share screen or the question screen. The host must be a MainActivity, because
 * the listener casts getActivity() to it and would throw a ClassCastException under any other
 * activity.
 */
package com.eh.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.eh.howeather.MainActivity;
import com.eh.howeather.R;

public class PostDialogFragment extends DialogFragment {

	/**
	 * Create a new instance of PostDialogFragment.
	 */
	public static PostDialogFragment newInstance() {
		PostDialogFragment f = new PostDialogFragment();

		return f;
	}
	
	/**
	 * These codes are passed as the first argument of showNewActivity to choose which screen
	 * opens; the other three arguments are always null here.
	 */
	private static final int SHOW_SHARE_POST = 5;
	private static final int SHOW_QUESTION_POST = 6;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.post_option, 
        		new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        	        // which is the index of the tapped entry in the post_option array. Index 0
	        	        // opens a share post and 1 a question post; any other index does nothing
	        	        // and leaves the dialog open.
	        	        switch (which){
	        	        case 0:
	        	        	// New Share
	        	        	PostDialogFragment.this.getDialog().dismiss();
	        	        	((MainActivity)getActivity()).showNewActivity(SHOW_SHARE_POST, null, null, null);
	        	        	break;
	        	        case 1:
	        	        	// New Question
	        	        	PostDialogFragment.this.getDialog().dismiss();
	        	        	((MainActivity)getActivity()).showNewActivity(SHOW_QUESTION_POST, null, null, null);
	        	        	break;
	        	        }
	        	    }
	        	}
        );
        return builder.create();
    
	}
}
