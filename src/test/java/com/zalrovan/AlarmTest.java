/*
 * Checks which alarms starting the session schedules and what each fired alarm posts, with Host
 * firing every alarm once the main looper's clock reaches it. Each test runs a 6-minute boil with
 * Hops 3 minutes and Peel 1 minute before its end, and Peel steeps 2 minutes, so the session lasts
 * 8 minutes. The three sound preferences get different URIs, so the sound on a notification tells
 * which kind of alarm raised it. Alarm lists are Host.alarms() strings of seconds from now, type
 * number and message, sorted as text.
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** J11: the alarms that Start schedules, and the notifications they raise when they fire. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
	/**
	 * One distinct URI per sound preference; assertNotification compares a notification's sound
	 * against one of these.
	 */
	static final String EVENT_SOUND = "content://media/internal/audio/media/1";
	static final String SESSION_SOUND = "content://media/internal/audio/media/2";
	static final String PRE_EVENT_SOUND = "content://media/internal/audio/media/3";

	Host host;

	@Before
	public void launch()
	{
		host = new Host();
		host.hopsSession();
		// Peel begins 300 s in, 60 s before the boil ends at 360 s, and its 2-minute steep
		// stretches the session to 480 s.
		host.addEvent("Peel", "1", "2");
		// commit writes at once, so the sounds are stored before any test starts the session.
		preferences()
			.putString(host.activity.getString(R.string.event_notification_sound), EVENT_SOUND)
			.putString(host.activity.getString(R.string.session_notification_sound), SESSION_SOUND)
			.putString(host.activity.getString(R.string.pre_event_notification_sound), PRE_EVENT_SOUND)
			.commit();
	}

	private SharedPreferences.Editor preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(host.app).edit();
	}

	/**
	 * Null when nothing was posted under this id, which singleVibrateAndInsistentPreferences
	 * relies on.
	 */
	private Notification notification(int id)
	{
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private void assertNotification(int id, String title, String text, String sound)
	{
		Notification notification = notification(id);
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse(sound), notification.sound);
	}

	@Test
	public void startSchedulesAlarmsAndPreEventAlertsWhenEnabled()
	{
		host.click(R.id.start_stop);
		// Without pre-event alerts: Hops at 360 - 180 = 180 s, Peel's start at 300 s, the boil's
		// end at 360 s, and Peel's end one second before the session's end at 480 s.
		assertEquals(java.util.Arrays.asList(
				"180 3 Hops",
				"300 3 Peel",
				"360 1 Boil Complete",
				"479 4 Peel",
				"480 2 Session Complete"), host.alarms());

		// The second click pauses, and pausing cancels every alarm.
		host.click(R.id.start_stop);
		assertEquals(0, host.alarms().size());
		preferences().putBoolean(host.activity.getString(R.string.enable_pre_event), true).commit();
		host.click(R.id.start_stop);
		// Each type 5 alert comes 60 s before the alarm it warns of, e.g. 120 s before Hops at 180
		// s and 419 s before Peel's end at 479 s.
		assertEquals(java.util.Arrays.asList(
				"120 5 Prepare to start: Hops",
				"180 3 Hops",
				"240 5 Prepare to start: Peel",
				"300 3 Peel",
				"300 5 The Boil is about to complete.",
				"360 1 Boil Complete",
				"419 5 Prepare for completion of: Peel",
				"420 5 The Session is about to complete",
				"479 4 Peel",
				"480 2 Session Complete"), host.alarms());
	}

	@Test
	public void firedAlarmsRaiseTheirNotifications()
	{
		preferences().putBoolean(host.activity.getString(R.string.enable_pre_event), true).commit();
		host.click(R.id.start_stop);

		// The four advances add up to the full 480 s; event notifications take ids 256, 257 and
		// 258 in turn, the pre-event alert 1024, and the boil's and session's ends 16 and 17.
		host.advance(120000);
		assertNotification(1024, "Pre-Event Alert!", "Prepare to start: Hops", PRE_EVENT_SOUND);
		host.advance(60000);
		assertNotification(256, "Brew Event Beginning", "Hops", EVENT_SOUND);
		// Moving on 180 s reaches 360 s, so Peel's start at 300 s and the boil's end at 360 s have
		// both fired.
		host.advance(180000);
		assertNotification(257, "Brew Event Beginning", "Peel", EVENT_SOUND);
		assertNotification(16, "Boil Complete", "The Boil has ended.", SESSION_SOUND);
		host.advance(120000);
		assertNotification(258, "Brew Event Ending", "Peel", EVENT_SOUND);
		assertNotification(17, "Session Complete", "The Session has ended.", SESSION_SOUND);

		Notification last = notification(17);
		// The session's end notification is cleared when touched and does not repeat its sound;
		// the mask keeps any other flags out of the comparison.
		assertEquals(Notification.FLAG_AUTO_CANCEL, last.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT));
		assertEquals(0, last.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void singleVibrateAndInsistentPreferences()
	{
		// With single notification on, every alarm posts under id 256, so the boil's end at 360 s
		// replaces Hops and ids 257 and 16 stay empty.
		preferences()
			.putBoolean(host.activity.getString(R.string.enable_single_notification), true)
			.putBoolean(host.activity.getString(R.string.enable_vibrate), true)
			.putBoolean(host.activity.getString(R.string.enable_insistent), true)
			.commit();
		host.click(R.id.start_stop);

		host.advance(180000);
		assertNotification(256, "Brew Event Beginning", "Hops", EVENT_SOUND);
		host.advance(180000);
		assertNotification(256, "Boil Complete", "The Boil has ended.", SESSION_SOUND);
		assertNull(notification(257));
		assertNull(notification(16));
		Notification notification = notification(256);
		assertEquals(Notification.FLAG_INSISTENT, notification.flags & Notification.FLAG_INSISTENT);
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void duringACallTheSoundIsAlsoPlayed()
	{
		// Runs the AsyncTask inline on the calling thread, so the player exists by the time the
		// assertions look.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The shadow player can only open a source it has media info for: here 2000 ms long with
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(EVENT_SOUND)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.click(R.id.start_stop);

		host.advance(180000);
		// Hops fires at 180 s with no call on, so only the notification carries its sound.
		assertEquals(0, players.size());

		TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Off-hook means a call in progress; Peel's start at 300 s then also hands its sound to a
		// MediaPlayer.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		host.advance(120000);
		assertNotification(257, "Brew Event Beginning", "Peel", EVENT_SOUND);
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(host.app, Uri.parse(EVENT_SOUND)), players.get(0).getDataSource());
		// The alarm fired at the very end of the advance, so none of the sound's 2000 ms has
		// played and the completion listener has not released the player.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
