package com.eh.howeather;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.eh.helper.PostUtil;
import com.eh.helper.SharedPref;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents delivered through GcmBroadcastReceiver and turns them into notifications.
 */
public class GcmIntentService extends IntentService {
    public static final String TAG = "GCM Service";
    /**
     * Overwritten on every notification with the message type, so notifications of the same type
     * replace each other.
     */
    public static int NOTIFICATION_ID = 0;
    NotificationCompat.Builder builder;
    private static final int SHARELISTACTIVITY_REQUEST = 2;
    private static final int QUESTIONLISTACTIVITY_REQUEST = 3;
    private NotificationManager mNotificationManager;
    
    //util
    private PostUtil postUtil;
    //Shared Preference
    private final SharedPref sp = SharedPref.newInstance();

    public GcmIntentService() {
        super("GcmIntentService");
        postUtil = PostUtil.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent without extras is skipped but still releases the wake lock below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // These carry no message type or post to open, so they are only logged.
                Log.w(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.w(TAG, "Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    Log.i(TAG, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification
                sendNotification(extras.getString("PUSH_MESSAGE_TYPE"),extras.getString("post_id"),extras.getString("user_nickname"),extras.getString("notification_id"),extras.getString("comment"));
                Log.i(TAG, "Received: " + extras.toString());

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String push_message_type, String post_id,String user_nickname,
    		String notification_id, String comment) {

    	mNotificationManager = (NotificationManager)
    			getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	int nControl= 0;
    	Intent resultIntent=null;
    	PendingIntent contentIntent=null;
    	String selectedMarkerList=null;
		String message;
		// Without a nickname the body is empty, and for type "0" it ends up as " " plus the
		// comment.
		if(user_nickname == null)
			message = "";
		else
			message = user_nickname + " " + postUtil.getNotificationMsg(Integer.parseInt(push_message_type)); 
		// Types "0" and "1" open ShareListActivity; every other type opens QuestionListActivity.
		if(!push_message_type.equals("0")&&!push_message_type.equals("1")){
			resultIntent = new Intent(this, QuestionListActivity.class);
			resultIntent.putExtra("selectedMarkerList", selectedMarkerList);
			resultIntent.putExtra("selectedQuestionId", post_id);
			resultIntent.putExtra("fromNotification", true);
			resultIntent.putExtra("notification_id", notification_id);
			// A unique action per intent keeps the system from treating it as equal to an earlier
			// PendingIntent, so each notification carries its own extras.
			resultIntent.setAction(String.valueOf(System.currentTimeMillis()));
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(QuestionListActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// FLAG_UPDATE_CURRENT together with the fixed request code replaces the extras of an
			// existing matching PendingIntent.
			contentIntent = stackBuilder.getPendingIntent(QUESTIONLISTACTIVITY_REQUEST, PendingIntent.FLAG_UPDATE_CURRENT); 

		}else{
			resultIntent = new Intent(this, ShareListActivity.class);
			resultIntent.putExtra("selectedMarkerList", selectedMarkerList);
			resultIntent.putExtra("selectedShareId", post_id);
			resultIntent.putExtra("fromNotification", true);
			resultIntent.putExtra("notification_id", notification_id);
			resultIntent.setAction(String.valueOf(System.currentTimeMillis()));
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(ShareListActivity.class);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			
			if(push_message_type.equals("0")){
				message+=" "+comment;
			}

			contentIntent = stackBuilder.getPendingIntent(SHARELISTACTIVITY_REQUEST, PendingIntent.FLAG_UPDATE_CURRENT); 
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.status_icon)
				.setContentTitle(getString(R.string.app_full_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setTicker(message)
				.setContentText(message)
				.setAutoCancel(true)
				.setDefaults(nControl);
		mBuilder.setContentIntent(contentIntent);
		
		// Both preferences are parsed with Boolean.valueOf, so a missing or non-"true" value means
		// off.
		boolean vibration = Boolean.valueOf(sp.getMyPref(this, "notification_vibration"));
		boolean sound = Boolean.valueOf(sp.getMyPref(this, "notification_sound"));
		nControl=0;
        if(vibration)
        	nControl=Notification.DEFAULT_VIBRATE;
        if(sound)
        	nControl=Notification.DEFAULT_SOUND;
        if(sound&&vibration)
        	nControl=Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // push_message_type must be numeric here; a non-numeric value throws
        // NumberFormatException.
        NOTIFICATION_ID=Integer.parseInt(push_message_type);
		mBuilder.setDefaults(nControl);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
