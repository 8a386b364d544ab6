/*
 * Drives each dialog on the main screen through Host, whose answer fills the latest dialog's
 * fields and presses one of its buttons. A refused entry shows a toast and leaves the dialog open,
 * so the next answer goes to the same dialog. The events table lists events by boil minutes,
 * longest first, and the session lasts the boil plus the longest steep.
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 to J6: the profile name, boil time and event dialogs, and the events table. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	Host host;

	@Before
	public void launch()
	{
		host = new Host();
	}

	@Test
	public void profileNameDialogSetsTheName()
	{
		host.click(R.id.profile_name);
		assertEquals("Profile Name", Host.dialogText(R.id.ProfileName));
		host.answer(R.id.OK, R.id.ProfileName, "Pale Ale");
		assertEquals("Pale Ale", host.text(R.id.profile_name));
		assertEquals("Pale Ale", host.app.strProfileName);
	}

	@Test
	public void profileNameRefusesBlankCutsLongAndCancelKeeps()
	{
		host.click(R.id.profile_name);
		// A blank name is refused, and the dialog stays open for the next answer.
		host.answer(R.id.OK, R.id.ProfileName, "");
		assertEquals("The profile name can not be blank.", Host.toast());
		assertFalse(shadowOf(Host.dialog()).hasBeenDismissed());
		assertEquals("Profile Name", host.text(R.id.profile_name));

		// 45 characters: the name is kept to its first 40, with a toast saying so.
		String name = "1234567890123456789012345678901234567890ABCDE";
		host.answer(R.id.OK, R.id.ProfileName, name);
		assertEquals("The profile can only be 40 characters long.  Profile name truncated.", Host.toast());
		assertEquals(name.substring(0, 40), host.text(R.id.profile_name));

		host.click(R.id.profile_name);
		// Cancel drops the typed "Stout" and keeps the name as it was.
		host.answer(R.id.Cancel, R.id.ProfileName, "Stout");
		assertEquals(name.substring(0, 40), host.text(R.id.profile_name));
	}

	@Test
	public void boilDialogSetsTimeAndDisplay()
	{
		host.click(R.id.timer);
		assertEquals("60", Host.dialogText(R.id.BoilTime));
		// 90 minutes is 90 × 60000 = 5400000 ms, set both as the boil time and as the time left.
		host.answer(R.id.OK, R.id.BoilTime, "90");
		assertEquals("90 : 00", host.text(R.id.timer));
		assertEquals(90 * 60000L, host.app.boilTime);
		assertEquals(90 * 60000L, host.app.millisUntilFinished);
	}

	@Test
	public void boilDialogRefusesBadValuesAndWhileRunning()
	{
		host.click(R.id.timer);
		// A non-number gets the same message as zero.
		String[][] refusals = {
			{ "0", "The Boil length can not be 0 or less." },
			{ "-5", "The Boil length can not be 0 or less." },
			{ "ninety", "The Boil length can not be 0 or less." },
			{ "10081", "The Boil length can not be longer then 7 days." },
		};
		for (String[] refusal : refusals)
		{
			host.answer(R.id.OK, R.id.BoilTime, refusal[0]);
			assertEquals(refusal[0], refusal[1], Host.toast());
			assertFalse(shadowOf(Host.dialog()).hasBeenDismissed());
		}
		// 10080 minutes, 7 × 24 × 60, is the longest boil accepted.
		host.answer(R.id.OK, R.id.BoilTime, "10080");
		assertEquals("10080 : 00", host.text(R.id.timer));

		host.click(R.id.start_stop);
		// While running, clicking the time shows a toast and opens nothing: the latest dialog is
		// still the one from before.
		Dialog before = Host.dialog();
		host.click(R.id.timer);
		assertEquals("Stop the timer before changing the boil time.", Host.toast());
		assertEquals(before, Host.dialog());
	}

	@Test
	public void shorterBoilOpensEventsThatNoLongerFitInErrorMode()
	{
		host.addEvent("Bittering", "45", "0");
		host.addEvent("Aroma", "5", "0");
		// The 30-minute boil leaves Bittering's 45 minutes out of range, so its edit dialog opens
		// at once with a red note and no Cancel button.
		host.boilTime("30");

		Dialog edit = Host.dialog();
		TextView desc = (TextView) edit.findViewById(R.id.EventBoilLengthDesc);
		assertEquals(host.activity.getString(R.string.InvalidBoilLength), desc.getText().toString());
		assertEquals(Color.RED, desc.getCurrentTextColor());
		assertEquals(View.GONE, edit.findViewById(R.id.Cancel).getVisibility());
		assertEquals("Bittering", Host.dialogText(R.id.EventDesc));

		// The boil time is already the new one, so 45 is refused until it fits.
		host.answer(R.id.AddEdit);
		assertEquals("The event time cannot be longer then the boil time.", Host.toast());
		// 30, equal to the boil, fits and shows in the MTB column.
		host.answer(R.id.AddEdit, R.id.EventBoilLength, "30");
		assertEquals("30", host.cell(0, 1));
	}

	@Test
	public void addEventSortsRowsAndLengthensTheSession()
	{
		// Added in no order, the rows come out by boil minutes 60, 15, 5.
		host.addEvent("Aroma", "5", "0");
		host.addEvent("Bittering", "60", "0");
		host.addEvent("Spice", "15", "10");

		String[][] rows = { { "Bittering", "60", "0" }, { "Spice", "15", "10" }, { "Aroma", "5", "0" } };
		for (int i = 0; i < rows.length; i++)
		{
			for (int column = 0; column < 3; column++)
			{
				assertEquals(rows[i][column], host.cell(i, column));
			}
		}
		// MTE: minutes until each event, from the start of the boil.
		assertEquals("00 : 00", host.cell(0, 3));
		assertEquals("45 : 00", host.cell(1, 3));
		assertEquals("55 : 00", host.cell(2, 3));
		// The longest steep, Spice's 10 minutes, makes the session 60 + 10 = 70 minutes, which is
		// also the time left before starting.
		assertEquals(10 * 60000L, host.app.maxSteepTime);
		assertEquals(70 * 60000L, host.app.timerDuration);
		assertEquals(70 * 60000L, host.app.millisUntilFinished);
	}

	@Test
	public void eventDialogRefusesEachBadEntry()
	{
		host.click(R.id.add_event);
		Dialog dialog = Host.dialog();
		assertEquals("Add", Host.dialogText(R.id.AddEdit));
		assertEquals(View.GONE, dialog.findViewById(R.id.Delete).getVisibility());
		// Each row breaks one rule; the toast names it and the dialog stays open.
		String[][] refusals = {
			{ "Hops", "", "0", "The boil time can not be blank." },
			{ "Hops", "10", "", "The steeping time can not be blank." },
			{ "Hops", "61", "0", "The event time cannot be longer then the boil time." },
			{ "Hops", "-1", "0", "The event time cannot be less then 0." },
			{ "Hops", "10", "-1", "The steeping time cannot be less then 0." },
			{ "Hops", "0", "0", "The event and steeping time can not be 0." },
			{ "", "10", "0", "The event name can not be blank." },
		};
		for (String[] refusal : refusals)
		{
			host.answer(R.id.AddEdit, R.id.EventDesc, refusal[0], R.id.EventBoilLength, refusal[1], R.id.EventSteepLength, refusal[2]);
			assertEquals(refusal[3], Host.toast());
			assertFalse(shadowOf(dialog).hasBeenDismissed());
		}
		// None of the refused entries added an event.
		assertEquals(0, host.app.eventList.size());

		// Eleven "Whirlfloc " make 110 characters; the name is kept to its first 100.
		StringBuilder longName = new StringBuilder();
		for (int i = 0; i < 11; i++)
		{
			longName.append("Whirlfloc ");
		}
		host.answer(R.id.AddEdit, R.id.EventDesc, longName.toString(), R.id.EventBoilLength, "10", R.id.EventSteepLength, "0");
		assertEquals(longName.substring(0, 100), host.cell(0, 0));
	}

	/**
	 * Boil minutes 60, 15 and 5 with steeps 0, 10 and 4: a 60 + 10 = 70-minute session.
	 */
	private void threeEvents()
	{
		host.addEvent("Bittering", "60", "0");
		host.addEvent("Spice", "15", "10");
		host.addEvent("Peel", "5", "4");
	}

	@Test
	public void editEventFillsTheDialogThenResortsAndRecomputes()
	{
		threeEvents();

		// Row 1 is Spice; clicking it opens the dialog in edit mode, filled from that event.
		host.row(1).performClick();
		assertEquals("Edit", Host.dialogText(R.id.AddEdit));
		assertEquals("Spice", Host.dialogText(R.id.EventDesc));
		assertEquals("15", Host.dialogText(R.id.EventBoilLength));
		assertEquals("10", Host.dialogText(R.id.EventSteepLength));

		// The longest steep drops from 10 to the next one, 4.
		host.answer(R.id.AddEdit, R.id.EventDesc, "Spices", R.id.EventBoilLength, "2", R.id.EventSteepLength, "3");
		// At 2 minutes Spices now sorts below Peel's 5, and the session is 60 + 4 = 64 minutes.
		assertEquals("Peel", host.cell(1, 0));
		assertEquals("Spices", host.cell(2, 0));
		assertEquals("3", host.cell(2, 2));
		assertEquals(4 * 60000L, host.app.maxSteepTime);
		assertEquals(64 * 60000L, host.app.timerDuration);
		assertEquals(64 * 60000L, host.app.millisUntilFinished);

		// A longer steep becomes the new longest.
		host.row(2).performClick();
		// Only the steep field is changed; the others keep the values the dialog was filled with,
		// giving 60 + 20 = 80 minutes.
		host.answer(R.id.AddEdit, R.id.EventSteepLength, "20");
		assertEquals(20 * 60000L, host.app.maxSteepTime);
		assertEquals(80 * 60000L, host.app.timerDuration);
	}

	@Test
	public void deleteEventRemovesTheRowAndRecomputes()
	{
		threeEvents();

		// Spice, the event with the longest steep, is deleted, leaving 60 + 4 = 64 minutes.
		host.row(1).performClick();
		host.answer(R.id.Delete);
		assertEquals(2, host.app.eventList.size());
		assertEquals("Peel", host.cell(1, 0));
		// Two events leave two rows under the header, so there is no row 2.
		assertNull(host.row(2));
		assertEquals(4 * 60000L, host.app.maxSteepTime);
		assertEquals(64 * 60000L, host.app.timerDuration);
		assertEquals(64 * 60000L, host.app.millisUntilFinished);

		// Deleting an event below the longest steep leaves the session as it is.
		host.row(0).performClick();
		host.answer(R.id.Delete);
		assertEquals("Peel", host.cell(0, 0));
		assertEquals(64 * 60000L, host.app.timerDuration);
		assertTrue(host.app.eventList.size() == 1);
	}
}
