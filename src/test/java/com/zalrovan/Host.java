package com.zalrovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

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
 * their time comes.
 */
class Host
{
	final BrewApp app = (BrewApp) RuntimeEnvironment.getApplication();
	ActivityController<Zalrovan> controller;
	Zalrovan activity;
	ServiceController<TimingSvc> service;
	boolean serviceRunning;

	Host()
	{
		ShadowAlarmManager.setAutoSchedule(true);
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
	}

	/** Lets the clock run on, the countdown and the alarms with it. */
	void advance(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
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

	void addEvent(String name, String boilMinutes, String steepMinutes)
	{
		click(R.id.add_event);
		answer(R.id.AddEdit, R.id.EventDesc, name, R.id.EventBoilLength, boilMinutes, R.id.EventSteepLength, steepMinutes);
	}

	/** The events table's row for the event at this index; row 0 is the header. */
	View row(int index)
	{
		return ((android.view.ViewGroup) activity.findViewById(R.id.event_table)).getChildAt(index + 1);
	}

	String cell(int index, int column)
	{
		return ((TextView) ((android.view.ViewGroup) row(index)).getChildAt(column)).getText().toString();
	}
}
