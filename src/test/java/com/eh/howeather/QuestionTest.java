/*
 * Exercises QuestionListActivity with questions and answers posted straight to ServerStandIn under
 * the users' tokens. list() fetches each question's JSON and opens the list with those questions
 * as selectedMarkerList, while open() also takes selectedQuestionId for the notification paths.
 * The last opened controller stays in the static field shown, so camera and lifecycle steps pause
 * and resume that same screen. row and answerView reach into the list's child views, scrolling
 * when needed, and pull fakes a pull-to-refresh gesture. ServerStandIn.offline and the
 * ServerStandIn lock set up missing or late answers.
 */
package com.eh.howeather;

import static com.eh.howeather.QuestionPostTest.*;
import static com.eh.howeather.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eh.host.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Jobs 16-18: the question list, answers and their photos, ratings and the best answer. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

	/**
	 * Tokens of the three users; Ann's is read from the preferences her screen signup wrote, while
	 * bob and carol exist only on the server.
	 */
	String ann, bob, carol;

	@Before
	public void setUp() throws Exception {
		startServer();
		location(25.04, 121.53);
		signUp("ann@example.com", "secret", "Ann");
		ann = pref("howeatoken");
		bob = user("bob");
		carol = user("carol");
	}

	static String user(String name) throws Exception {
		return call("signup/signup_service", "user_email", name + "@example.com", "user_password", "pw",
				"user_nickname", name, "device_type", "android").getString("howeatoken");
	}

	/**
	 * Posts a free question (is_pay 0) at lat, lng with a 15000 distance limit; photo 1 means an
	 * answer needs a photo. Returns the new id.
	 */
	static int ask(String tok, double lat, double lng, String text, int photo) throws Exception {
		return call("question/insert_question?howeatoken=" + tok, "question_latitude", "" + lat, "question_longitude", "" + lng,
				"question_content", text, "question_distance_limited", "15000", "question_is_photo_needed", "" + photo,
				"question_time_left", "10", "question_reward", "10", "is_pay", "0").getInt("question_id");
	}

	/**
	 * Every answer is sent from the same fixed point.
	 */
	static void answer(String tok, int q, String text) throws Exception {
		call("question/insert_answer?howeatoken=" + tok, "question_id", "" + q, "answer_content", text,
				"answer_latitude", "25.05", "answer_longitude", "121.52");
	}

	/** The question list as a tapped marker or cluster opens it: the questions as JSON. */
	static QuestionListActivity list(int... ids) throws Exception {
		// Each id is fetched with Ann's token and the first result is collected, so the rows
		// follow the order of the ids.
		JSONArray l = new JSONArray();
		for (int id : ids)
			l.put(call("question/get_question?howeatoken=" + pref("howeatoken"), "question_id", "" + id).getJSONArray("result").get(0));
		return open(new Intent().putExtra("selectedMarkerList", l.toString()));
	}

	/**
	 * Controller of the latest open(); each call replaces it, so helpers that use it act only on
	 * the most recent screen.
	 */
	static ActivityController<QuestionListActivity> shown;

	/**
	 * setClass points the intent at QuestionListActivity whatever it held before, and idle lets
	 * the load finish before returning.
	 */
	static QuestionListActivity open(Intent i) {
		i.setClass(app(), QuestionListActivity.class);
		shown = Robolectric.buildActivity(QuestionListActivity.class, i).setup();
		idle();
		return shown.get();
	}

	/** The camera covers the list, answers, and the list comes back. */
	static void camera(QuestionListActivity a) throws Exception {
		// Pauses and stops the list as a covering camera screen would, takes the photo through
		// takePhoto, then restarts and resumes the list so the result lands on a live screen.
		shown.pause().stop();
		takePhoto(a);
		shown.restart().start().resume();
		idle();
	}

	static ListView listView(QuestionListActivity a) {
		return (ListView) a.findViewById(R.id.post_listiew);
	}

	/** Row i, scrolled to when off the screen. */
	static View row(QuestionListActivity a, int i) {
		ListView l = listView(a);
		// Only rows between the first and last visible positions exist as children, so
		// setSelection scrolls to row i first; the child index is i minus the first visible
		// position.
		if (i < l.getFirstVisiblePosition() || i > l.getLastVisiblePosition()) {
			l.setSelection(i);
			idle();
		}
		return l.getChildAt(i - l.getFirstVisiblePosition());
	}


	/** The answer views of a row, in the order shown. */
	static View answerView(View row, int i) {
		return ((LinearLayout) row.findViewById(R.id.question_answer_layout)).getChildAt(i);
	}

	/** Shows the camera's blue photo. */
	static boolean isPhoto(ImageView v) {
		// Samples the pixel at (5,5) and counts strong blue with little red as the camera's photo;
		// this throws ClassCastException if the drawable is not a BitmapDrawable.
		int px = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(5, 5);
		return Color.blue(px) > 200 && Color.red(px) < 50;
	}

	/** A finger pulls the list down from its top by 150 px. */
	static void pull(QuestionListActivity a) {
		// Climbs from the list to its PullToRefreshLayout ancestor and sends the gesture there; a
		// non-ViewGroup parent on the way throws.
		View list = listView(a);
		ViewGroup p = (ViewGroup) list.getParent();
		while (!(p instanceof PullToRefreshLayout))
			p = (ViewGroup) p.getParent();
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 60 and 160, up at 160: a 150 px pull at x 50, with events 1 ms
		// apart.
		int[] y = { 10, 60, 160, 160 };
		int[] act = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int k = 0; k < 4; k++)
			p.dispatchTouchEvent(MotionEvent.obtain(t, t + k, act[k], 50, y[k], 0));
		idle();
	}

	@Test
	public void questionListFromAMarkerANotificationAndAPush() throws Exception {
		int taipei = ask(ann, 25.0339, 121.5645, "Is it sunny at the tower?", 0);
		int kaohsiung = ask(carol, 22.6163, 120.2826, "Windy at the harbor?", 0);
		QuestionListActivity a = list(taipei, kaohsiung);
		assertEquals(2, listView(a).getCount());
		// The content text is prefixed with the asker's nickname, and the location is the place
		// name looked up for the question's point.
		assertEquals("Ann Is it sunny at the tower?", text(row(a, 0), R.id.question_content_txt));
		assertEquals("Taipei", text(row(a, 0), R.id.question_location_txt));
		assertEquals("Kaohsiung", text(row(a, 1), R.id.question_location_txt));

		// pull to refresh: an answer given meanwhile shows
		answer(carol, taipei, "Clear sky here");
		pull(a);
		assertEquals(2, listView(a).getCount());
		// After the pull the same two rows remain, and the Taipei row now shows carol's answer.
		assertEquals("carol Clear sky here", text(answerView(row(a, 0), 0), R.id.answer_txt));

		// from a notification row: the one question by its id
		a = open(new Intent().putExtra("selectedQuestionId", "" + kaohsiung));
		assertEquals(1, listView(a).getCount());
		assertEquals("carol Windy at the harbor?", text(row(a, 0), R.id.question_content_txt));

		// from a push: the notification is marked read
		JSONObject n = ServerStandIn.notifications.get(0);
		a = open(new Intent().putExtra("selectedQuestionId", "" + taipei).putExtra("fromNotification", true)
				.putExtra("notification_id", n.getString("notification_id")));
		assertEquals("Taipei", text(row(a, 0), R.id.question_location_txt));
		assertEquals(1, n.getInt("notification_is_record"));
	}

	@Test
	public void aLoadOrRefreshThatGetsNoAnswerEndsAndKeepsTheQuestions() throws Exception {
		int taipei = ask(ann, 25.0339, 121.5645, "Is it sunny at the tower?", 0);
		int kaohsiung = ask(carol, 22.6163, 120.2826, "Windy at the harbor?", 0);
		QuestionListActivity a = list(taipei, kaohsiung);
		// Offline, the pull gets no answer, and the rows already shown must stay.
		ServerStandIn.offline = true;
		pull(a);
		assertEquals(2, listView(a).getCount());
		assertEquals("Ann Is it sunny at the tower?", text(row(a, 0), R.id.question_content_txt));
		// back online, the next pull refreshes
		ServerStandIn.offline = false;
		answer(carol, taipei, "Clear sky here");
		pull(a);
		assertEquals("carol Clear sky here", text(answerView(row(a, 0), 0), R.id.answer_txt));

		// opened from a notification while offline: the loading bar goes; a pull loads it later
		ServerStandIn.offline = true;
		// Opened offline by id, the loading bar is hidden though nothing loaded; a pull online
		// loads the question, and an offline pull keeps its single row.
		a = open(new Intent().putExtra("selectedQuestionId", "" + kaohsiung));
		assertEquals(View.GONE, a.findViewById(R.id.post_loading_pgb).getVisibility());
		ServerStandIn.offline = false;
		pull(a);
		assertEquals("carol Windy at the harbor?", text(row(a, 0), R.id.question_content_txt));
		ServerStandIn.offline = true;
		pull(a);
		assertEquals(1, listView(a).getCount());
	}

	@Test
	public void aPlaceNameThatComesLateStaysOutOfARowShowingAnotherQuestion() throws Exception {
		// Rows 0 and 1 are in Taipei, and rows 2 and 3 are in Kaohsiung.
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++)
			ids[i] = i < 2 ? ask(bob, 25.0339, 121.5645, "Sunny at the tower? " + i, 0)
					: ask(bob, 22.6163, 120.2826, "Windy at the harbor? " + i, 0);
		QuestionListActivity a = list(ids);
		ListView l = listView(a);
		// scrollListBy(300) must reach row 2 so a Kaohsiung lookup starts, and -300 returns to the
		// top while the answers are held; recycled views mean a late Kaohsiung name must not land
		// in a Taipei row.
		synchronized (ServerStandIn.class) { // the geocoder answers once the list is back at its top
			l.scrollListBy(300);
			assertTrue(l.getLastVisiblePosition() >= 2);
			l.scrollListBy(-300);
		}
		idle();
		for (int i = 0; i <= l.getLastVisiblePosition(); i++)
			assertEquals("Taipei", text(l.getChildAt(i), R.id.question_location_txt));
	}

	@Test
	public void answerWithTextAndAPhotoThenSeeThePhotoFullSize() throws Exception {
		int q = ask(bob, 25.0339, 121.5645, "Show me the sky", 1);
		QuestionListActivity a = list(q);
		// answer_btn opens the answer form; this question needs a photo, so camera() supplies one
		// first.
		click(row(a, 0), R.id.answer_btn);
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.answer_post_layout).getVisibility());
		click(row(a, 0), R.id.answer_take_photo);
		camera(a);
		View r = row(a, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.answer_imageView).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.answer_send_btn).getVisibility());
		// With a photo but empty text, send is refused and the server gets no answer.
		click(r, R.id.answer_send_btn);
		assertEquals("Please write an answer first.", toastText());
		assertEquals(0, ServerStandIn.questions.get(0).getJSONArray("answer").length());

		((TextView) row(a, 0).findViewById(R.id.answer_editText)).setText("Grey and low clouds");
		click(row(a, 0), R.id.answer_send_btn);
		JSONObject ans = ServerStandIn.questions.get(0).getJSONArray("answer").getJSONObject(0);
		assertEquals("Grey and low clouds", ans.getString("answer_content"));
		// The stored photo_url is a key in ServerStandIn.photos, and the answer row shows the blue
		// photo.
		assertTrue(ServerStandIn.photos.containsKey(ans.getString("answer_photo_url")));
		View av = answerView(row(a, 0), 0);
		assertEquals("Ann Grey and low clouds", text(av, R.id.answer_txt));
		ImageView photo = (ImageView) ((ViewGroup) av.findViewById(R.id.answer_photo_holder)).getChildAt(0);
		assertTrue(isPhoto(photo));

		photo.performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), full.getComponent().getClassName());
		// The full-size screen gets the bucket address followed by photo_url and shows the same
		// photo.
		assertEquals("https://s3.amazonaws.com/weather_bucket/" + ans.getString("answer_photo_url"), full.getStringExtra("extra_image"));
		QuestionDetailActivity d = Robolectric.buildActivity(QuestionDetailActivity.class, full).setup().get();
		idle();
		assertTrue(isPhoto((ImageView) d.findViewById(R.id.detail_image)));
	}

	@Test
	public void aPhotoNotTakenIsNotSentWithTheAnswer() throws Exception {
		int q = ask(bob, 25.0339, 121.5645, "Is it cold?", 0);
		QuestionListActivity a = list(q);
		click(row(a, 0), R.id.answer_btn);
		click(row(a, 0), R.id.answer_take_photo);
		// The camera result comes back as RESULT_CANCELED with no data while the list is stopped,
		// so no photo is attached.
		shown.pause().stop();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shown.restart().start().resume();
		idle();
		((TextView) row(a, 0).findViewById(R.id.answer_editText)).setText("Cold and grey");
		idle();
		click(row(a, 0), R.id.answer_send_btn);
		// The answer is stored with an empty photo url.
		assertEquals("", ServerStandIn.questions.get(0).getJSONArray("answer").getJSONObject(0).getString("answer_photo_url"));
	}

	@Test
	public void rateAnAnswerAndPickTheBestAfterAConfirmation() throws Exception {
		int q = ask(ann, 25.0339, 121.5645, "Any rain?", 0);
		answer(bob, q, "No rain");
		answer(carol, q, "Drizzle now");
		QuestionListActivity a = list(q);
		View bobs = answerView(row(a, 0), 0);
		// The accept button toggles the score: the first press gives 1 on screen and on the
		// server, and the second press returns it to 0.
		bobs.findViewById(R.id.answer_accept_btn).performClick();
		idle();
		assertEquals("1", text(bobs, R.id.answer_accept));
		JSONArray answers = ServerStandIn.questions.get(0).getJSONArray("answer");
		assertEquals(1, answers.getJSONObject(0).getInt("answer_score"));
		bobs.findViewById(R.id.answer_accept_btn).performClick();
		idle();
		assertEquals("0", text(bobs, R.id.answer_accept));
		assertEquals(0, answers.getJSONObject(0).getInt("answer_score"));

		// The best button only opens SetBestAnswerDialogFragment; the server changes after the
		// positive button.
		answerView(row(a, 0), 1).findViewById(R.id.answer_best_btn).performClick();
		idle();
		assertEquals(0, answers.getJSONObject(1).getInt("is_best_answer"));
		clickDialog(a, "SetBestAnswerDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, answers.getJSONObject(1).getInt("is_best_answer"));
		// The best answer moves to the top with a checked, disabled button, and the other answer
		// loses its best button and shows the plain "Answer" title.
		View best = answerView(row(a, 0), 0);
		assertEquals("carol Drizzle now", text(best, R.id.answer_txt));
		ToggleButton t = (ToggleButton) best.findViewById(R.id.answer_best_btn);
		assertTrue(t.isChecked() && !t.isEnabled());
		assertEquals("Answer", text(answerView(row(a, 0), 1), R.id.answer_title));
		assertEquals(View.GONE, answerView(row(a, 0), 1).findViewById(R.id.answer_best_btn).getVisibility());
	}

	@Test
	public void rateAnAnswerThatCameWithNoScoreList() throws Exception {
		int q = ask(bob, 25.0339, 121.5645, "Any rain?", 0);
		answer(carol, q, "No rain");
		JSONObject json = call("question/get_question?howeatoken=" + ann, "question_id", "" + q).getJSONArray("result").getJSONObject(0);
		// Removing answer_scores before opening checks that a missing list counts as no scores, so
		// one press reaches 1.
		json.getJSONArray("answer").getJSONObject(0).remove("answer_scores");
		QuestionListActivity a = open(new Intent().putExtra("selectedMarkerList", new JSONArray().put(json).toString()));
		View av = answerView(row(a, 0), 0);
		av.findViewById(R.id.answer_accept_btn).performClick();
		idle();
		assertEquals("1", text(av, R.id.answer_accept));
		assertEquals(1, ServerStandIn.questions.get(0).getJSONArray("answer").getJSONObject(0).getInt("answer_score"));
	}

	@Test
	public void aBestAnswerThatCannotBeSentIsNotShownAsPicked() throws Exception {
		int q = ask(ann, 25.0339, 121.5645, "Any rain?", 0);
		answer(bob, q, "No rain");
		QuestionListActivity a = list(q);
		ToggleButton t = (ToggleButton) answerView(row(a, 0), 0).findViewById(R.id.answer_best_btn);
		t.performClick();
		idle();
		// Going offline between the press and the confirmation makes the request fail, so the
		// toggle falls back to unchecked.
		ServerStandIn.offline = true;
		clickDialog(a, "SetBestAnswerDialogFragment", DialogInterface.BUTTON_POSITIVE);
		assertFalse(t.isChecked());
	}

	@Test
	public void aPhotoIsAskedForOnlyWhenTheQuestionNeedsOne() throws Exception {
		// Row 0 needs a photo and row 1 does not.
		int needs = ask(bob, 25.0339, 121.5645, "Photo of the sky?", 1);
		int free = ask(bob, 25.0478, 121.5170, "Is it cold?", 0);
		QuestionListActivity a = list(needs, free);
		for (int i = 0; i < 2; i++) {
			click(row(a, i), R.id.answer_btn);
			((TextView) row(a, i).findViewById(R.id.answer_editText)).setText("Cold and grey");
			idle();
		}
		// Text alone hides send on the photo question and leaves the photo button, while the free
		// question shows send and hides the photo button.
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.answer_send_btn).getVisibility());
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.answer_take_photo).getVisibility());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.answer_send_btn).getVisibility());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.answer_take_photo).getVisibility());
		// Sending the free answer stores an empty photo url and hides its photo holder; the photo
		// question still has no answer.
		click(row(a, 1), R.id.answer_send_btn);
		JSONObject ans = ServerStandIn.questions.get(1).getJSONArray("answer").getJSONObject(0);
		assertEquals("", ans.getString("answer_photo_url"));
		assertEquals(View.GONE, answerView(row(a, 1), 0).findViewById(R.id.answer_photo_holder).getVisibility());
		assertEquals(0, ServerStandIn.questions.get(0).getJSONArray("answer").length());
	}

	@Test
	public void onlyTheAskerPicksTheBestAnswerAndNotTheirOwn() throws Exception {
		int mine = ask(ann, 25.0339, 121.5645, "Sunny?", 0);
		answer(ann, mine, "Cloudy now");
		answer(bob, mine, "Sunny here");
		int bobs = ask(bob, 25.0478, 121.5170, "Rain?", 0);
		answer(carol, bobs, "Yes");
		QuestionListActivity a = list(mine, bobs);
		// Row 1 is Bob's question, so Ann, who did not ask it, sees no best button on its answer.
		View other = answerView(row(a, 1), 0);
		assertEquals(View.GONE, other.findViewById(R.id.answer_best_btn).getVisibility());
		assertEquals("Answer", text(other, R.id.answer_title));

		// Ann's own answer on her own question is refused with a toast: the toggle stays off and
		// no dialog appears.
		ToggleButton own = (ToggleButton) answerView(row(a, 0), 0).findViewById(R.id.answer_best_btn);
		own.performClick();
		idle();
		assertEquals("You cannot pick your own answer as the best.", toastText());
		assertFalse(own.isChecked());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("SetBestAnswerDialogFragment"));

		ToggleButton bob = (ToggleButton) answerView(row(a, 0), 1).findViewById(R.id.answer_best_btn);
		bob.performClick();
		idle();
		// Cancelling the confirmation leaves the toggle off.
		clickDialog(a, "SetBestAnswerDialogFragment", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(bob.isChecked());
		// the list is drawn again (back from another screen): still no best answer
		shown.pause().resume();
		idle();
		for (int i = 0; i < 2; i++) {
			ToggleButton t = (ToggleButton) answerView(row(a, 0), i).findViewById(R.id.answer_best_btn);
			assertTrue(t.isShown() && !t.isChecked() && t.isEnabled());
		}
		assertEquals("Ann Cloudy now", text(answerView(row(a, 0), 0), R.id.answer_txt));
		assertEquals(0, ServerStandIn.questions.get(0).getJSONArray("answer").getJSONObject(1).getInt("is_best_answer"));
	}
}
