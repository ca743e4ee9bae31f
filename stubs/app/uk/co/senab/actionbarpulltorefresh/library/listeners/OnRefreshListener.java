package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Stand-in for the pull-to-refresh listener: told which pullable view was pulled. */
public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
