/*
 * Shows the preference screen from R.xml.userpreferences and checks edits to two text preferences
 * before they are saved. Default boil time must be 1 to MAX_BOIL_LENGTH (10080) and pre-event time
 * 1 to MAX_PRE_EVENT_TIME (600, seconds per its toast). Each listener shows a toast and returns
 * false to reject a value, which keeps the previously stored one.
 */
package com.zalrovan;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class ZalrovanPreferenceActivity extends PreferenceActivity {

	private EditTextPreference mDefaultBoilTime;
	private EditTextPreference mPreEventTime;

    	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.userpreferences);

		// These keys must match those in the XML resource; an unmatched key returns null and the
		// listener setup below would throw.
		mDefaultBoilTime = (EditTextPreference) findPreference("defaultBoilTime");
		mPreEventTime = (EditTextPreference) findPreference("preEventTime");

		mDefaultBoilTime.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener() {
			long tmpModifiedInput;

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Integer.parseInt does not trim, so text with surrounding spaces or a number
				// beyond int range is rejected by the catch below.
				String tmpInput = newValue.toString();
				
				try {
					tmpModifiedInput = Integer.parseInt(tmpInput);
				} catch (NumberFormatException e) {
		 			Log.e("NumberFormatException", "There was an exception", e);
					Toast.makeText(ZalrovanPreferenceActivity.this, "There was an exception " + e, Toast.LENGTH_LONG).show();
					return false;
				}
				// The upper bound is tested first, then zero or negative: 10081 is rejected, 10080
				// and 1 are accepted, 0 is rejected.
				if (tmpModifiedInput > BrewApp.MAX_BOIL_LENGTH){						
					Toast.makeText(ZalrovanPreferenceActivity.this, "The boil length cannot be longer then 7 days.", Toast.LENGTH_LONG).show();
					return false;
				} 
				else {
					if (tmpModifiedInput <= 0) {
							Toast.makeText(ZalrovanPreferenceActivity.this, "The boil length cannot be 0 or less.", Toast.LENGTH_LONG).show();
							return false;
					}
				}
				// Returning true lets the preference store the new string.
				return true;
			}
		});

		mPreEventTime.setOnPreferenceChangeListener (new Preference.OnPreferenceChangeListener() {
			long tmpModifiedInput;

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String tmpInput = newValue.toString();
				
				try {
					tmpModifiedInput = Integer.parseInt(tmpInput);
				} catch (NumberFormatException e) {
		 			Log.e("NumberFormatException", "There was an exception", e);
					Toast.makeText(ZalrovanPreferenceActivity.this, "There was an exception " + e, Toast.LENGTH_LONG).show();
					return false;
				}

				// With the same order of checks, 601 is rejected while 600 and 1 are accepted.
				if (tmpModifiedInput > BrewApp.MAX_PRE_EVENT_TIME){						
					Toast.makeText(ZalrovanPreferenceActivity.this, "The Pre-Event Time can not be longer than 10 minutes (600 seconds).", Toast.LENGTH_LONG).show();
					return false;
				} 
				else {
					if (tmpModifiedInput <= 0) {
							Toast.makeText(ZalrovanPreferenceActivity.this, "The Pre-Event Time cannot be 0 or less. If you do not want a Pre-Event Alert disable it using the menu option.", Toast.LENGTH_LONG).show();
							return false;
					}
				}
				return true;
			}
		});

	}
}
