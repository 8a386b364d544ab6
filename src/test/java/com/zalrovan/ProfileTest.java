/*
 * Robolectric tests that drive the brewing screen through a fresh Host: they type a profile name
 * and boil time, add events, and choose menu items, then check the shown texts, the app's event
 * list and timer fields, and the names listed in the saved-profile dialogs. The helper brew sets a
 * profile's name and boil time, list opens a profile dialog and reads its items, and pick clicks
 * one item and lets the host settle before anything is checked.
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12 to J15 and J21: the profile menu items on SQLite, and the debug build's test profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
	Host host;

	@Before
	public void launch()
	{
		// A new Host for each test, so no test works on another's host.
		host = new Host();
	}

	private void brew(String name, String boilMinutes)
	{
		host.click(R.id.profile_name);
		// Types the name into the ProfileName field of the dialog that clicking the name opened,
		// and confirms with OK.
		host.answer(R.id.OK, R.id.ProfileName, name);
		host.boilTime(boilMinutes);
	}

	/** Opens the list of saved profiles with a menu item, and gives the names it shows. */
	private java.util.List<String> list(int menuItem)
	{
		host.menu(menuItem);
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Reads the labels of the newest alert dialog, which is the one the menu item just opened.
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
		{
			names.add(item.toString());
		}
		return names;
	}

	private void pick(int index)
	{
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Settling lets the work started by the click finish before the caller asserts.
		host.settle();
	}

	/** With no events there is no steep, so a started session ends with a boil of 2 minutes. */
	private void assertSessionEndsWithTheBoil()
	{
		host.click(R.id.start_stop);
		// 120000 ms is the 2-minute boil, so the display reaches 00 : 00 and the start button is
		// disabled.
		host.advance(120000);
		assertEquals("00 : 00", host.text(R.id.timer));
		assertFalse(host.activity.findViewById(R.id.start_stop).isEnabled());
	}

	@Test
	public void newProfilePutsTheDefaultsBack()
	{
		brew("Stout", "90");
		host.addEvent("Spice", "5", "10");
		// The default is changed only after brewing, so the "02 : 00" below can come only from New
		// Profile reading it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("defaultBoilTime", "2").commit();

		host.menu(R.id.new_profile);
		assertEquals("Profile Name", host.text(R.id.profile_name));
		assertEquals("02 : 00", host.text(R.id.timer));
		assertEquals(0, host.app.eventList.size());
		assertEquals("Start", host.text(R.id.start_stop));

		assertSessionEndsWithTheBoil();
	}

	@Test
	public void profileMenuItemsAreRefusedWhileRunning()
	{
		// Saving first gives Open and Delete a profile they could list, so the null-dialog check
		// shows a real refusal.
		host.menu(R.id.save);
		brew("Stout", "90");
		host.click(R.id.start_stop);
		Object[][] refusals = {
			{ R.id.new_profile, "Please stop the timer before creating a new profile." },
			{ R.id.open, "Please stop the timer before loading a new profile." },
			{ R.id.delete, "Stop the timer before deleteing a profile." },
		};
		for (Object[] refusal : refusals)
		{
			// Clearing the dialogs keeps a dialog from an earlier loop pass from passing the null
			// check.
			ShadowAlertDialog.reset();
			host.menu((Integer) refusal[0]);
			assertEquals(refusal[1], Host.toast());
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		}
		assertEquals("Stout", host.text(R.id.profile_name));
		assertEquals("Pause", host.text(R.id.start_stop));
	}

	@Test
	public void saveThenOpenRestoresTheProfile()
	{
		brew("Stout", "90");
		host.addEvent("Bittering", "60", "0");
		host.addEvent("Spice", "5", "10");
		host.menu(R.id.save);
		assertEquals("Profile Saved!", Host.toast());

		brew("Pale Ale", "45");
		host.menu(R.id.new_profile);
		// Pale Ale was never saved, so Stout is the only name listed.
		assertEquals(Arrays.asList("Stout"), list(R.id.open));
		pick(0);
		assertEquals("Stout", host.text(R.id.profile_name));
		assertEquals("90 : 00", host.text(R.id.timer));
		assertEquals("Bittering", host.cell(0, 0));
		assertEquals("Spice", host.cell(1, 0));
		assertEquals("10", host.cell(1, 2));
		// Spice's steep of 10 gives 10 × 60000 = 600000 ms.
		assertEquals(10 * 60000L, host.app.maxSteepTime);
		// The 90-minute boil plus the 10-minute steep gives 100 × 60000 = 6000000 ms.
		assertEquals(100 * 60000L, host.app.timerDuration);
		assertEquals("Start", host.text(R.id.start_stop));
	}

	@Test
	public void savingTheSameNameAgainUpdatesIt()
	{
		brew("Stout", "90");
		host.addEvent("Bittering", "60", "0");
		host.menu(R.id.save);
		host.boilTime("75");
		host.row(0).performClick();
		// Deleting row 0 removes Bittering, so Aroma is the only event in the second save.
		host.answer(R.id.Delete);
		host.addEvent("Aroma", "10", "0");
		host.menu(R.id.save);

		assertEquals(Arrays.asList("Stout"), list(R.id.open));
		pick(0);
		assertEquals("75 : 00", host.text(R.id.timer));
		assertEquals(1, host.app.eventList.size());
		assertEquals("Aroma", host.cell(0, 0));
	}

	@Test
	public void openingAProfileWithoutEventsClearsTheSteep()
	{
		brew("Boil only", "2");
		host.menu(R.id.save);
		brew("Steeped", "30");
		host.addEvent("Spice", "5", "10");

		// Only Boil only was saved, so index 0 picks it; the returned names are not needed.
		list(R.id.open);
		pick(0);
		assertEquals("Boil only", host.text(R.id.profile_name));
		assertEquals(0, host.app.eventList.size());
		assertSessionEndsWithTheBoil();
	}

	@Test
	public void deleteRemovesTheProfileAndItsEvents()
	{
		brew("Stout", "90");
		host.addEvent("Bittering", "60", "0");
		host.menu(R.id.save);
		brew("Porter", "60");
		host.menu(R.id.save);

		assertEquals(Arrays.asList("Stout", "Porter"), list(R.id.delete));
		pick(0);
		assertEquals(Arrays.asList("Porter"), list(R.id.open));

		// Queries the database directly; Stout, saved first, is taken to have profile id 1.
		DataManager dm = new DataManager(host.app, host.app).open();
		Cursor events = dm.getAllEventEntriesForProfile(1);
		assertEquals(0, events.getCount());
		events.close();
		dm.close();
	}

	@Test
	public void debugAboutReplacesProfilesWithTheSevenTestProfiles()
	{
		brew("Stout", "90");
		host.menu(R.id.save);
		// The debug flag makes About offer loading the test profiles.
		host.app.isDebug = true;

		host.menu(R.id.aboutapp);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("Test Profile Loaded!", Host.toast());

		// Stout is gone: the seven test profiles replace every saved profile.
		assertEquals(Arrays.asList("Short Boil Only", "Oddities Test", "Short Boil/Steep", "Belgian Stout",
				"Short Boil/Long Steep", "Delay Test", "Long Profile"), list(R.id.open));
		pick(3);
		assertEquals("Belgian Stout", host.text(R.id.profile_name));
		assertEquals(10, host.app.eventList.size());
	}
}
