package uk.co.senab.actionbarpulltorefresh.library;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small working replacement for the pull-to-refresh setup builder, whose registry release lacks
 * these classes. setup() moves the given group's children into the PullToRefreshLayout, puts the
 * layout in the group, and tells it which children are pullable and whom to call.
 */
public class ActionBarPullToRefresh {

	/**
	 * Activity unused; the library puts its header in the activity's window instead.
	 */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private ViewGroup mViewGroup;
		private int[] mPullableIds = {};
		private OnRefreshListener mListener;

		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			mViewGroup = viewGroup;
			return this;
		}

		public SetupWizard theseChildrenArePullable(int... viewIds) {
			mPullableIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			if (mViewGroup != null) {
				while (mViewGroup.getChildCount() > 0) {
					View child = mViewGroup.getChildAt(0);
					mViewGroup.removeViewAt(0);
					layout.addView(child);
				}
				mViewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			layout.setPullable(mPullableIds, mListener);
		}
	}
}
