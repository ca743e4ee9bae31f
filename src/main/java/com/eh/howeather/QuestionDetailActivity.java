package com.eh.howeather;

/**
 * Shows an answer photo full size, as ShareDetailActivity does for a share photo.
 */
public class QuestionDetailActivity extends ShareDetailActivity {
}
