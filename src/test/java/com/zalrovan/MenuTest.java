/*
 * Covers the options menu: the preference screen, driven by touching its rows and answering their
 * dialogs, the about and instructions dialogs, the session brought back after the activity or its
 * process ends, and crash reporting. Preferences land in the default shared preferences, and the
 * main screen takes up changes when it resumes, so tests resume host.controller after using the
 * preference screen. Host keeps driving the main screen while a separately built
 * ZalrovanPreferenceActivity stands in for the screen Android would open.
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16 to J20: preferences, about, instructions, the state kept, and crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	Host host;

	@Before
	public void launch()
	{
		host = new Host();
	}

	/** Opens the preference screen from the menu, leaving the main screen as Android does. */
	private ZalrovanPreferenceActivity preferences()
	{
		host.menu(R.id.preferences);
		// Robolectric only records the started intent; the test checks it names the preference
		// activity and builds that activity from it.
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(ZalrovanPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		host.controller.pause();
		return Robolectric.buildActivity(ZalrovanPreferenceActivity.class, intent).setup().get();
	}

	/** Touches a preference's row, which opens its dialog. */
	private Dialog open(ZalrovanPreferenceActivity screen, String key)
	{
		// The row is found by comparing each adapter item with the preference by identity; the
		// click itself needs no view.
		DialogPreference preference = (DialogPreference) screen.findPreference(key);
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == preference)
			{
				list.performItemClick(null, i, 0);
			}
		}
		host.settle();
		return preference.getDialog();
	}

	private void type(ZalrovanPreferenceActivity screen, String key, String value)
	{
		// The text goes into the preference's own EditText, which its dialog shows; pressing OK
		// stores it only if the screen accepts it.
		AlertDialog dialog = (AlertDialog) open(screen, key);
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private String stored(String key)
	{
		// Null when the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(host.app).getString(key, null);
	}

	@Test
	public void preferenceFieldsAcceptTheirRangesAndRefuseTheRest()
	{
		ZalrovanPreferenceActivity screen = preferences();
		// Key, typed text and the toast expected, or null when the text should be stored; boil
		// lengths run 1 to 10080 minutes, pre-event times 1 to 600 seconds, and a non-number shows
		// the exception's text.
		String[][] entries = {
			{ "defaultBoilTime", "0", "The boil length cannot be 0 or less." },
			{ "defaultBoilTime", "10081", "The boil length cannot be longer then 7 days." },
			{ "defaultBoilTime", "sixty", "There was an exception java.lang.NumberFormatException: For input string: \"sixty\"" },
			{ "defaultBoilTime", "10080", null },
			{ "preEventTime", "0", "The Pre-Event Time cannot be 0 or less. If you do not want a Pre-Event Alert disable it using the menu option." },
			{ "preEventTime", "601", "The Pre-Event Time can not be longer than 10 minutes (600 seconds)." },
			{ "preEventTime", "1", null },
		};
		for (String[] entry : entries)
		{
			// The value before typing, which a refusal must leave unchanged.
			String before = stored(entry[0]);
			type(screen, entry[0], entry[1]);
			if (entry[2] == null)
			{
				assertEquals(entry[1], stored(entry[0]));
			}
			else
			{
				assertEquals(entry[2], Host.toast());
				assertEquals(before, stored(entry[0]));
			}
		}
		// One, the shortest boil length, is accepted.
		type(screen, "defaultBoilTime", "1");
		assertEquals("1", stored("defaultBoilTime"));
	}

	@Test
	public void fontSizesApplyWhenTheMainScreenResumes()
	{
		ZalrovanPreferenceActivity screen = preferences();
		open(screen, "buttonListPref");
		// Item 3 of the button list stores "22"; the list opens as an AlertDialog of selectable
		// items.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		host.settle();
		open(screen, "eventsTableListPref");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		host.settle();
		assertEquals("22", stored("buttonListPref"));

		// The sizes apply only on resume; the expected sizes are sp turned into pixels with the
		// screen's display metrics, compared to within 0.01.
		host.controller.resume();
		float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, host.activity.getResources().getDisplayMetrics());
		assertEquals(22 * sp, ((TextView) host.activity.findViewById(R.id.start_stop)).getTextSize(), 0.01);
		assertEquals(38 * sp, ((TextView) host.activity.findViewById(R.id.timer)).getTextSize(), 0.01);
		// Row -1 is the events table's header.
		assertEquals(20 * sp, ((TextView) ((android.view.ViewGroup) host.row(-1)).getChildAt(0)).getTextSize(), 0.01);
	}

	@Test
	public void changedPreEventTimeWhileRunningRebuildsTheAlarms()
	{
		// Pre-event alerts are turned on before the session starts, so its alarms include them.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(host.activity.getString(R.string.enable_pre_event), true).commit();
		host.hopsSession();
		host.click(R.id.start_stop);
		// A 6-minute boil with only Hops and no steep: the boil's end is the last alarm, and each
		// alert comes 60 s ahead.
		assertEquals(Arrays.asList("120 5 Prepare to start: Hops", "180 3 Hops",
				"300 5 The Boil is about to complete.", "360 1 Boil Complete"), host.alarms());

		// With a 30 s lead the alerts move to 180 - 30 = 150 and 360 - 30 = 330.
		type(preferences(), "preEventTime", "30");
		host.controller.resume();
		// Resuming the main screen rebuilds the alarms, and the countdown runs on.
		host.settle();
		assertEquals(Arrays.asList("150 5 Prepare to start: Hops", "180 3 Hops",
				"330 5 The Boil is about to complete.", "360 1 Boil Complete"), host.alarms());
		assertEquals("Pause", host.text(R.id.start_stop));
	}

	@Test
	public void aboutShowsNameVersionAndCopyright()
	{
		host.menu(R.id.aboutapp);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Zalrovan", about.getTitle().toString());
		String message = about.getMessage().toString();
		assertTrue(message, message.contains("Version 1.0"));
		assertTrue(message, message.contains(host.activity.getString(R.string.copyright)));
	}

	@Test
	public void instructionsShowTheFormattedText()
	{
		host.menu(R.id.instructions);
		Dialog dialog = Host.dialog();
		String text = Host.dialogText(R.id.InstructText);
		// The instructions are formatted text: the heading stands on its own line, and markup such
		// as <b> is rendered rather than shown.
		assertTrue(text, text.startsWith("How To Use\n"));
		assertTrue(text, text.contains("(Minutes To Boil)"));
		assertFalse(text, text.contains("<b>"));
		dialog.findViewById(R.id.OK).performClick();
		// OK closes the dialog.
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}

	/** Sets up a paused session, with a name, a boil time and an event, 90 seconds in. */
	private void pausedSession()
	{
		// 90 s into the 6-minute boil the time reads 04 : 30, and Hops, due at 3:00, has 01 : 30
		// to go.
		host.click(R.id.profile_name);
		host.answer(R.id.OK, R.id.ProfileName, "Stout");
		host.boilTime("6");
		host.addEvent("Hops", "3", "2");
		host.click(R.id.start_stop);
		host.advance(90000);
		host.click(R.id.start_stop);
	}

	/** What the app holds only in memory, as a process that Android ended and started again. */
	private void forget()
	{
		// The application object outlives the activity here, so these fields are wiped by hand;
		// anything shown afterwards must have been read back.
		host.app.eventList.clear();
		host.app.strProfileName = null;
		host.app.millisUntilFinished = 0;
		host.app.boilTime = 0;
		host.app.buttonState = BrewApp.ButtonState.START;
	}

	private void assertSessionBack()
	{
		assertEquals("Stout", host.text(R.id.profile_name));
		assertEquals("04 : 30", host.text(R.id.timer));
		assertEquals("Resume", host.text(R.id.start_stop));
		assertEquals("Hops", host.cell(0, 0));
		assertEquals("01 : 30", host.cell(0, 3));
		// Clicking the row checks that the event itself came back, not only the table's text.
		host.row(0).performClick();
		assertEquals("Hops", Host.dialogText(R.id.EventDesc));
	}

	@Test
	public void stateComesBackFromTheSavedStateOnAFreshStart()
	{
		pausedSession();
		// No Bundle is kept, so the new activity must find the session in what the app stored
		// outside the activity.
		host.controller.pause().stop().destroy();
		forget();
		host.launch();
		assertSessionBack();
	}

	@Test
	public void stateComesBackWhenTheScreenIsRecreated()
	{
		pausedSession();
		Bundle saved = new Bundle();
		host.controller.pause().saveInstanceState(saved).stop().destroy();
		forget();
		// The new activity gets the saved Bundle both at create and at restore, as a recreated
		// activity does.
		host.controller = Robolectric.buildActivity(Zalrovan.class).create(saved).start().restoreInstanceState(saved).resume().visible();
		host.activity = host.controller.get();
		assertSessionBack();
	}

	@Test
	public void crashReportingStartsWithTheAppOnlyWhenEnabled()
	{
		try
		{
			// Before ACRA is set up, getErrorReporter throws IllegalStateException; crash
			// reporting is off at launch.
			ACRA.getErrorReporter();
			fail("ACRA started with crash reporting off");
		}
		catch (IllegalStateException expected)
		{
		}

		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(host.activity.getString(R.string.enable_crash_reporting), true).commit();
		// onCreate is run again by hand to redo the app's start with the preference on: ACRA then
		// becomes the default uncaught exception handler and asks through a dialog.
		host.app.onCreate();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());
		assertNotEquals(null, ACRA.getErrorReporter());
	}
}
