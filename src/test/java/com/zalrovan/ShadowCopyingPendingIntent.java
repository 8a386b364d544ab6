package com.zalrovan;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's part: Android keeps a copy of the intent that a PendingIntent is made from, while
 * Robolectric's shadow keeps the caller's own object, so extras removed after the call would be
 * lost from the alarm.
 */
@Implements(PendingIntent.class)
public class ShadowCopyingPendingIntent extends ShadowPendingIntent
{
	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags)
	{
		return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
	}
}
