// Stand-in for Google Play services' GCM client and the GCM server: each registration makes a new id
// for this app and sender, and a push's message type is read from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String getMessageType(Intent intent)
	{
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	public String register(String senderId) throws IOException
	{
		if (senderId == null || senderId.isEmpty())
			throw new IOException("INVALID_SENDER");
		return context.getPackageName() + ":" + senderId + ":" + UUID.randomUUID();
	}
}
