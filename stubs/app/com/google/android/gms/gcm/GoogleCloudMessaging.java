package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Plain stand-in for push-message registration, which no registry serves.
 * register() makes its registration id from the package name and the sender ids, with no network;
 * getMessageType() reads the type a push broadcast carries.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) sInstance = new GoogleCloudMessaging(context);
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		// The same package and senders always give the same id, with no network call, so this
		// never throws.
		String from = mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
		return UUID.nameUUIDFromBytes(from.getBytes("UTF-8")).toString();
	}

	/** The message_type extra of a received push, a plain message when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
