package com.zalrovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user does, through the launcher activity, and plays the Android host's
 * part that Robolectric leaves out: the OS creates TimingSvc when the app calls startService,
 * hands its binder to the app's bindService and destroys it after stopService; alarms fire when
 * their time comes. The app sets its alarms on the wall clock, which Robolectric leaves running
 * in real time, so each alarm falls due on the main looper's clock as far ahead as it was set.
 */
class Host
{
	final BrewApp app = (BrewApp) RuntimeEnvironment.getApplication();
	ActivityController<Zalrovan> controller;
	Zalrovan activity;
	ServiceController<TimingSvc> service;
	boolean serviceRunning;
	final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsDue = new IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Long>();

	Host()
	{
		prepareService();
		launch();
	}

	void launch()
	{
		controller = Robolectric.buildActivity(Zalrovan.class).setup();
		activity = controller.get();
	}

	/** The service that the next startService creates; bindService is handed its binder. */
	private void prepareService()
	{
		Intent intent = new Intent(app, TimingSvc.class);
		service = Robolectric.buildService(TimingSvc.class, intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimingSvc.class), service.get().onBind(intent));
	}

	/** Runs what is due on the main thread, with the host's part for the timing service. */
	void settle()
	{
		ShadowApplication shadowApp = shadowOf(app);
		// Robolectric lists each bindService beside each startService.
		boolean started = !shadowApp.getAllStartedServices().isEmpty();
		shadowApp.clearStartedServices();
		if (started && !serviceRunning)
		{
			service.create().startCommand(0, 1);
			serviceRunning = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (shadowApp.getNextStoppedService() != null && serviceRunning)
		{
			service.destroy();
			serviceRunning = false;
			prepareService();
		}
		java.util.List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
		alarmsDue.keySet().retainAll(scheduled);
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
		{
			if (!alarmsDue.containsKey(alarm))
			{
				alarmsDue.put(alarm, SystemClock.uptimeMillis() + alarm.triggerAtTime - System.currentTimeMillis());
			}
		}
	}

	/** Lets the clock run on, the countdown and the alarms with it. */
	void advance(long millis)
	{
		long end = SystemClock.uptimeMillis() + millis;
		while (true)
		{
			ShadowAlarmManager.ScheduledAlarm next = null;
			for (Map.Entry<ShadowAlarmManager.ScheduledAlarm, Long> due : alarmsDue.entrySet())
			{
				if (due.getValue() <= end && (next == null || due.getValue() < alarmsDue.get(next)))
				{
					next = due.getKey();
				}
			}
			if (next == null)
			{
				break;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarmsDue.get(next) - SystemClock.uptimeMillis())));
			// The countdown may have ended the session, and cancelled the alarm, at the same moment.
			if (shadowOf(alarmManager).getScheduledAlarms().contains(next))
			{
				shadowOf(alarmManager).fireAlarm(next);
			}
			alarmsDue.remove(next);
			settle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
		settle();
	}

	/**
	 * The scheduled alarms, each as its time from now in seconds, its type and its message, in
	 * time order.
	 */
	java.util.List<String> alarms()
	{
		java.util.List<String> alarms = new java.util.ArrayList<String>();
		for (Map.Entry<ShadowAlarmManager.ScheduledAlarm, Long> due : alarmsDue.entrySet())
		{
			Intent intent = shadowOf(due.getKey().operation).getSavedIntent();
			alarms.add(String.format("%3d %d %s", Math.round((due.getValue() - SystemClock.uptimeMillis()) / 1000.0),
					intent.getIntExtra("alarm_type", 0), intent.getStringExtra("alarm_message")));
		}
		java.util.Collections.sort(alarms);
		return alarms;
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		settle();
	}

	void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int color(int id)
	{
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	int res(int colorId)
	{
		return activity.getResources().getColor(colorId);
	}

	static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a field in the latest dialog. */
	static String dialogText(int id)
	{
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the latest dialog's fields, given as id and text pairs, then presses its button. */
	void answer(int button, Object... fields)
	{
		Dialog dialog = dialog();
		for (int i = 0; i < fields.length; i += 2)
		{
			((TextView) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		dialog.findViewById(button).performClick();
		settle();
	}

	void boilTime(String minutes)
	{
		click(R.id.timer);
		answer(R.id.OK, R.id.BoilTime, minutes);
	}

	/** A boil of 6 minutes with Hops added 3 minutes before its end. */
	void hopsSession()
	{
		boilTime("6");
		addEvent("Hops", "3", "0");
	}

	void addEvent(String name, String boilMinutes, String steepMinutes)
	{
		click(R.id.add_event);
		answer(R.id.AddEdit, R.id.EventDesc, name, R.id.EventBoilLength, boilMinutes, R.id.EventSteepLength, steepMinutes);
	}

	/** The events table's row for the event at this index; index -1 is the header row. */
	View row(int index)
	{
		return ((android.view.ViewGroup) activity.findViewById(R.id.event_table)).getChildAt(index + 1);
	}

	String cell(int index, int column)
	{
		return ((TextView) ((android.view.ViewGroup) row(index)).getChildAt(column)).getText().toString();
	}
}
