/*
 * Checks the countdown against the main looper's clock: the display and its colours, pause and
 * resume, the reset dialog, the steep phase and the session's end. Each test starts from a
 * 6-minute boil with Hops 3 minutes before its end, and Host.advance moves time on and fires the
 * alarms that fall due. Times show as minutes and seconds, "MM : SS".
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7 to J10: the countdown, pause and resume, reset, the steep phase and the finish. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest
{
	Host host;

	@Before
	public void launch()
	{
		host = new Host();
		host.hopsSession();
	}

	/**
	 * The uiCurrTime view of the event at this index of the app's eventList; index 0 is Hops in
	 * every test here, since hopsSession adds it first.
	 */
	private TextView mte(int index)
	{
		return host.app.eventList.get(index).uiCurrTime;
	}

	@Test
	public void startRunsTheServiceInTheForegroundAndCountsDown()
	{
		host.click(R.id.start_stop);
		assertTrue(host.serviceRunning);
		assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
		// The service is put in the foreground under the app's own notification id.
		assertEquals(BrewApp.APP_NOTIFICATION_ID, shadowOf(host.service.get()).getLastForegroundNotificationId());
		assertEquals("Pause", host.text(R.id.start_stop));
		assertFalse(host.activity.findViewById(R.id.reset).isEnabled());

		// 30 s in, the boil shows 6:00 - 0:30 = 05 : 30, and Hops, due at 3:00, shows 02 : 30,
		// already in the warning colour.
		host.advance(30000);
		assertEquals("05 : 30", host.text(R.id.timer));
		assertEquals(host.res(R.color.TIME_NORMAL_TIMER_COLOR), host.color(R.id.timer));
		assertEquals("02 : 30", mte(0).getText().toString());
		assertEquals(host.res(R.color.TIME_WARN_COLOR), mte(0).getCurrentTextColor());
	}

	@Test
	public void colourBoundsOfTheTimeAndTheEvents()
	{
		host.addEvent("Late", "1", "0");
		host.click(R.id.start_stop);
		// Advance, then the boil time left, the time's colour and the colour of "Late", which
		// starts 1 minute before the boil ends.
		Object[][] steps = {
			{ 0L, 360000L, R.color.TIME_NORMAL_TIMER_COLOR, R.color.TIME_NORMAL_COLOR },
			{ 200L, 359800L, R.color.TIME_NORMAL_TIMER_COLOR, R.color.TIME_WARN_COLOR },
			{ 59800L, 300000L, R.color.TIME_NORMAL_TIMER_COLOR, R.color.TIME_WARN_COLOR },
			{ 200L, 299800L, R.color.TIME_WARN_COLOR, R.color.TIME_WARN_COLOR },
			{ 179600L, 120200L, R.color.TIME_WARN_COLOR, R.color.TIME_WARN_COLOR },
			{ 200L, 120000L, R.color.TIME_WARN_COLOR, R.color.TIME_CRIT_COLOR },
			{ 59800L, 60200L, R.color.TIME_WARN_COLOR, R.color.TIME_CRIT_COLOR },
			{ 200L, 60000L, R.color.TIME_CRIT_COLOR, R.color.TIME_DONE_COLOR },
		};
		// Each step lands 200 ms on one side of a bound: the time and Late's time both turn from
		// normal to warning once under 5 minutes are left, and critical at 1 minute; Late, due
		// with 60000 ms left, turns done at 0.
		for (Object[] step : steps)
		{
			host.advance((Long) step[0]);
			// The countdown follows the clock to the millisecond: 200 ms in gives exactly 359800.
			assertEquals((long) (Long) step[1], host.app.millisUntilFinished);
			assertEquals("time at " + step[1], host.res((Integer) step[2]), host.color(R.id.timer));
			assertEquals("event at " + step[1], host.res((Integer) step[3]), mte(1).getCurrentTextColor());
		}
		assertEquals("00 : 00", mte(1).getText().toString());
	}

	@Test
	public void pauseStopsEverythingAndResumeGoesOn()
	{
		// Ten seconds in, the running session has its alarms set.
		host.click(R.id.start_stop);
		host.advance(10000);
		assertTrue(host.alarms().size() > 0);

		host.click(R.id.start_stop);
		assertEquals("Resume", host.text(R.id.start_stop));
		assertTrue(host.activity.findViewById(R.id.reset).isEnabled());
		assertFalse(host.serviceRunning);
		// Pausing stops the service and cancels every alarm.
		assertEquals(0, host.alarms().size());
		assertEquals(BrewApp.TimerState.PAUSED, host.app.timerState);

		// A minute passes while paused, and the time stays where pausing left it, 10 s in.
		host.advance(60000);
		assertEquals("05 : 50", host.text(R.id.timer));

		host.click(R.id.start_stop);
		assertTrue(host.serviceRunning);
		assertEquals("Pause", host.text(R.id.start_stop));
		// Resuming goes on from 05 : 50, so 5 s later it reads 05 : 45.
		host.advance(5000);
		assertEquals("05 : 45", host.text(R.id.timer));
	}

	@Test
	public void resetAsksThenPutsTheFullTimeBack()
	{
		host.click(R.id.start_stop);
		// Paused 90 s in, so the time reads 04 : 30.
		host.advance(90000);
		host.click(R.id.start_stop);

		host.click(R.id.reset);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to reset the timer?", shadowOf(ask).getMessage().toString());
		// No keeps both the time and the paused state.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// settle lets the main looper run whatever the button queued before the display is read.
		host.settle();
		assertEquals("04 : 30", host.text(R.id.timer));
		assertEquals("Resume", host.text(R.id.start_stop));

		host.click(R.id.reset);
		// Yes puts back the full 6 minutes, Hops' 3 minutes and the Start label.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("06 : 00", host.text(R.id.timer));
		assertEquals("03 : 00", mte(0).getText().toString());
		assertEquals("Start", host.text(R.id.start_stop));
		assertEquals(6 * 60000L, host.app.millisUntilFinished);
	}

	@Test
	public void steepPhaseCountsUpThenTheSessionFinishes()
	{
		// Peel, 1 boil minute with 2 of steeping, makes the session 8 minutes long.
		host.addEvent("Peel", "1", "2");
		host.click(R.id.start_stop);

		// Past the boil's end the time counts up the steep in the steep colour, Peel, now
		// steeping, shows the same count, and Hops is done.
		host.advance(6 * 60000 + 30000);
		assertEquals("00 : 31", host.text(R.id.timer));
		assertEquals(host.res(R.color.TIME_STEEP_TIMER_COLOR), host.color(R.id.timer));
		assertEquals("00 : 31", mte(1).getText().toString());
		assertEquals(host.res(R.color.TIME_STEEP_COLOR), mte(1).getCurrentTextColor());
		assertEquals(host.res(R.color.TIME_DONE_COLOR), mte(0).getCurrentTextColor());

		// Two more minutes reach 8:30, past the 8-minute end: the time stops at the full steep, 02
		// : 00, Start is disabled, Reset enabled, the service stopped and the itf preference set.
		host.advance(120000);
		assertEquals("02 : 00", host.text(R.id.timer));
		assertEquals(host.res(R.color.TIME_DONE_COLOR), host.color(R.id.timer));
		assertEquals(host.res(R.color.TIME_DONE_COLOR), mte(1).getCurrentTextColor());
		assertFalse(host.activity.findViewById(R.id.start_stop).isEnabled());
		assertTrue(host.activity.findViewById(R.id.reset).isEnabled());
		assertFalse(host.serviceRunning);
		assertTrue(host.app.mPrefs.getBoolean("itf", false));
	}

	@Test
	public void boilOnlySessionFinishesAtZero()
	{
		// With no steep, the session ends as soon as the boil reaches zero.
		host.click(R.id.start_stop);
		host.advance(6 * 60000);
		assertEquals("00 : 00", host.text(R.id.timer));
		assertEquals(host.res(R.color.TIME_DONE_COLOR), host.color(R.id.timer));
		assertEquals(BrewApp.TimerState.STOPPED, host.app.timerState);
		assertFalse(host.serviceRunning);
	}
}
