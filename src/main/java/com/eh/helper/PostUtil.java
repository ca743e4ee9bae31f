package com.eh.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eh.howeather.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lazy singleton of texts, images and small conversions shared by the posting screens.
 * Notification types: 0 comment on a share, 1 like of a share, 2 answer to a question, 3 like of
 * an answer, 4 best answer chosen, 5 paid question asked nearby. Badges are medal ids 0 to 5
 * (0 is the one every user starts with).
 */
public class PostUtil {
	private static PostUtil mInstance = null;

	/**
	 * Turned into the application context on first use: GcmIntentService passes itself from its
	 * constructor, before it has a base context.
	 */
	private Context mContext;

	/**
	 * Group 1 is the link itself, without closing punctuation; the character before it, if any, is
	 * matched outside it.
	 */
	public static Pattern urlPattern = Pattern.compile(
			"(?:^|\\W)(https?://[\\w\\-.~:/?#\\[\\]@!$&'*+,;=%]*[\\w\\-~/#=&%])", Pattern.CASE_INSENSITIVE);

	/** Exp the receiver gains, per notification type; null where none. */
	private static final String[] NOTIFICATION_EXP = { "+1", "+1", null, "+2", "+10", null };

	/**
	 * Indexed by medal id 0 to 5. The badge name and description arrays must keep the same order.
	 */
	private static final int[] BADGE_IMAGES = { R.drawable.badge0, R.drawable.badge1, R.drawable.badge2,
			R.drawable.badge3, R.drawable.badge4, R.drawable.badge5 };

	private PostUtil() {
	}

	public static PostUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PostUtil();
		}
		// Each call replaces the context. getContext then swaps it for its application context, so
		// an activity is not kept once used.
		mInstance.mContext = context;
		return mInstance;
	}

	private Context getContext() {
		// Deferred to first use, since a context passed from a service constructor has no base
		// context yet.
		return mContext = mContext.getApplicationContext();
	}

	/**
	 * Toast on R.layout.toast_layout; an empty title hides the title line. center puts it in the
	 * middle of the screen, as AuthFragment shows its success toast.
	 */
	public Toast makeCustomToast(String title, String message, boolean center, int duration) {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.toast_layout, null);
		TextView title_txt = (TextView) layout.findViewById(R.id.toast_title_txt);
		title_txt.setText(title);
		// title must not be null. Pass "" to hide the title line.
		if (title.isEmpty())
			title_txt.setVisibility(View.GONE);
		((TextView) layout.findViewById(R.id.toast_description)).setText(message);
		Toast toast = new Toast(getContext());
		toast.setView(layout);
		toast.setDuration(duration);
		if (center)
			toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}

	public String getNotificationMsg(int type) {
		// type is 0 to 5, in the order of R.array.notification_msg.
		return getContext().getResources().getStringArray(R.array.notification_msg)[type];
	}

	public String getNotificationExp(int type) {
		// Returns null for types 2 and 5, so callers must check before showing it.
		return NOTIFICATION_EXP[type];
	}

	/**
	 * timediff is the post time minus now as "[-]H:MM:SS" (hours may pass 24; "0" while an answer
	 * is pending), time is "yyyy-MM-dd HH:mm:ss"; posts older than a week show their date.
	 */
	public String getTimeFormat(String timediff, String time) {
		// The sign is dropped, as only the size of the gap counts. "-50:03:10" gives 50 hours,
		// shown as 2 days ago. "0" has one part and reads as just now.
		String[] hms = timediff.replace("-", "").split(":");
		if (hms.length < 3)
			return getContext().getString(R.string.time_just_now);
		int hours = Integer.parseInt(hms[0]);
		int minutes = Integer.parseInt(hms[1]);
		// 168 hours or more shows only the date part of time, before the space.
		if (hours >= 24 * 7)
			return time.split(" ")[0];
		if (hours >= 24)
			return getContext().getString(R.string.time_days_ago, hours / 24);
		if (hours > 0)
			return getContext().getString(R.string.time_hours_ago, hours);
		if (minutes > 0)
			return getContext().getString(R.string.time_minutes_ago, minutes);
		return getContext().getString(R.string.time_just_now);
	}

	public String getWeatherName(int weatherType) {
		return getContext().getResources().getStringArray(R.array.weather_names)[weatherType];
	}

	public String getInfoContent(int weatherType, String content) {
		// trim drops the trailing space when content is empty, leaving "[name]".
		return ("[" + getWeatherName(weatherType) + "] " + content).trim();
	}

	/**
	 * Width or height 0 (views not laid out yet) keeps the drawable's own size.
	 */
	public Bitmap getBadgeImg(int medal_id, int width, int height) {
		// medal_id outside 0 to 5 throws. Scaling ignores the aspect ratio.
		Bitmap bitmap = decodeSampledBitmapFromResource(getContext().getResources(), BADGE_IMAGES[medal_id]);
		if (width > 0 && height > 0)
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		return bitmap;
	}

	public String getBadgeName(int medal_id) {
		return getContext().getResources().getStringArray(R.array.badge_names)[medal_id];
	}

	public String getBadgeDescription(int medal_id) {
		return getContext().getResources().getStringArray(R.array.badge_descriptions)[medal_id];
	}

	/**
	 * A new bitmap on every call, since callers recycle it; id 0 (a failed name lookup) gives a
	 * blank 1x1 bitmap.
	 */
	public Bitmap decodeSampledBitmapFromResource(Resources res, int resId) {
		if (resId == 0)
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		return BitmapFactory.decodeResource(res, resId);
	}

	public int dip2px(float dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
		return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Puts the device's language in place of "language=default".
	 */
	public String swapGoogleapisParameter(String url) {
		// Only the literal "language=default" is replaced, by a tag such as "en-US". Other urls
		// pass unchanged.
		return url.replace("language=default", "language=" + Locale.getDefault().toLanguageTag());
	}

	/**
	 * Distance in km with one decimal.
	 */
	public String calculationByDistance(LatLng start, LatLng end) {
		float[] meters = new float[1];
		Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, meters);
		// 1234 m gives "1.2". The default locale may print a comma as the separator.
		return String.format("%.1f", meters[0] / 1000);
	}
}
