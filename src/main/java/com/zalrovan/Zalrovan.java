/*
 * The main brew-timer screen: it runs a boil countdown followed by a steep phase and shows a table
 * of timed events. Nearly all of its state lives on the shared BrewApp object ba, so the state
 * outlives the activity; it is restored in onCreate from a Bundle or from the "State" preferences
 * and written back by saveState and onSaveInstanceState. Start and pause send TIMER broadcasts.
 * setAlarms schedules one AlarmManager broadcast per milestone; each returns through almReceiver
 * and showNotification turns it into a notification. Dialog listeners apply event and boil edits,
 * recompute maxSteepTime and timerDuration, and restart the timer if it is running. updateEvents
 * rebuilds the table and must run before updateTime, which writes into the row views it creates.
 * Profiles are saved, loaded and deleted through DataManager from the options menu.
 */
package com.zalrovan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.UUID;

/**
 * Besides the activity lifecycle, this class is the click listener for every event row built in
 * updateEvents. The layout's buttons call the public on...Action and onEnter... methods.
 */
public class Zalrovan extends Activity implements View.OnClickListener
{

///////////////////////////////////// Variables ///////////////////////////////////////////////////

	public static final int ALARM_TYPE_BOIL_COMPLETE	= 1;
	/**
	 * These alarm type codes, starting with ALARM_TYPE_BOIL_COMPLETE above, go into each alarm
	 * Intent as the "alarm_type" extra in createCalEvent. almReceiver switches on them to choose
	 * the notification text and sound group.
	 */
	public static final int ALARM_TYPE_SESSION_COMPLETE = 2;
	public static final int ALARM_TYPE_EVENT_START      = 3;
	public static final int ALARM_TYPE_EVENT_END        = 4;
	public static final int ALARM_TYPE_PRE_EVENT        = 5;
	
	/**
	 * Action of every scheduled alarm broadcast. createCalEvent and killAlarms must both build
	 * their Intents with this action so that cancel finds the PendingIntents that were set.
	 */
	public static final String ALARMMANAGER = "com.client.zalrovan.TimingSvc.action.ALARMMANAGER";
	/**
	 * Action of the timer-control broadcast. TIMER_JOB carries 1L to start and 2L to stop, and
	 * TIMER_DURATION carries the milliseconds to count down when starting.
	 */
	public static final String TIMER = "com.client.zalrovan.Zalrovan.action.TIMER";
	public static final String TIMER_JOB = "com.client.zalrovan.Zalrovan.action.TIMER_JOB";
	public static final String TIMER_DURATION = "com.client.zalrovan.Zalrovan.TIMER_DURATION";
	
	/**
	 * Database helper built in onCreate. Each menu action opens it and closes it again around its
	 * own cursor work.
	 */
	DataManager dm;
	/**
	 * The application object, cast from getApplicationContext in onCreate. It holds the timer
	 * state, the event list and the shared views, so they survive the activity being recreated.
	 */
	BrewApp ba;
	
    /**
     * Assigned fresh from the layout on every updateEvents call, before the table is cleared and
     * rebuilt.
     */
    TableLayout tl;
    /**
     * Set in onCreate. onResume, updateTime and updateEvents read colors through it, so none of
     * them may run before onCreate.
     */
    Resources res = null;

///////////////////////////////////// App Setup / Tear Down ///////////////////////////////////////
    
    @Override
    public void onRestart() 
    {
        super.onRestart();

        if (ba.isDebug)
            Log.i(getString(R.string.app_name), "In: onRestart()");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: onResume()");

        // Preferences store these sizes as strings, so each one is trimmed and parsed. A value
        // that is not an integer throws NumberFormatException here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //
        // Button size
        String buttonListPrefStr = prefs.getString("buttonListPref", "14");

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "Button Font Size: " + buttonListPrefStr);

        // Text sizes are re-read on every resume, so changes made on the preferences screen show
        // when the user returns.
        ba.buttonFontSize = Integer.parseInt(buttonListPrefStr.trim());

        //
        // Table font size
        String tableListPrefStr = prefs.getString("eventsTableListPref", "14");

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "Events Table Font Size: " + tableListPrefStr);

        ba.tableFontSize = Integer.parseInt(tableListPrefStr.trim());

        //
        // Set the font size
        ba.timeDisplay.setTextSize(ba.buttonFontSize + 16 );
        // The big time display uses the button size plus 16, so with the default "14" it is 30
        // while the labels and buttons are 14.
        ba.profileName.setTextSize(ba.buttonFontSize);
        ba.startStop.setTextSize(ba.buttonFontSize);
        ba.reset.setTextSize(ba.buttonFontSize);
        ba.addEvent.setTextSize(ba.buttonFontSize);

        //
        // Set bold text for the ready display
        ba.timeDisplay.setTypeface(null, Typeface.BOLD );
        // The color is reset to normal here. The next updateTime call repaints it according to the
        // remaining time.
        ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_NORMAL_TIMER_COLOR));

        //
        // Check the current value of the pre-event alert time
        // and if it has changed while running, restart the timer.
        String preAlertTimeStr = prefs.getString("preEventTime", "60");

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "New Pre-Alert Time: " + preAlertTimeStr);

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "Old Pre-Alert Time: " + ba.preAlertLength );

        // The pre-event time preference is in seconds. setAlarms re-reads it itself and multiplies
        // by FROM_SEC_TO_MILLIS.
        long tempPreAlertTime = Integer.parseInt(preAlertTimeStr.trim());

        // Alarms already scheduled still use the old lead time, so they must be rebuilt only while
        // counting down. When the timer is not running, preAlertLength is left as it was.
        if( (ba.preAlertLength != tempPreAlertTime ) && ( ba.timerState == BrewApp.TimerState.RUNNING )  )
        {
            // A delta of 0 only kills and re-creates every alarm from the current remaining time;
            // setAlarms then picks up the new lead time from preferences. That is why it does not
            // matter that preAlertLength is updated after this call.
            restartTimer(0);

            ba.preAlertLength = tempPreAlertTime;
        }

        // Rebuilds the table with the new font size. That also runs updateTime, so the display is
        // current at once.
        updateEvents();
    }
    
    @Override
	public void onPause()
    {
		// Every pause writes the state to the "State" preferences. That is what the fresh-load
		// branch of onCreate reads back after the process restarts.
		super.onPause();

        if(ba.isDebug)
            Log.i(getString(R.string.app_name), "In: onPause()");
		
		// Save the current state.
        saveState();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast only works if the manifest names BrewApp as the application class. Every later
        // ba access depends on it.
        ba = (BrewApp) getApplicationContext(); 
        dm = new DataManager(this, ba);
        // updateEvents builds the row views with ba.bt as their Context and click listener, so it
        // must point at the current activity instance before any table is built.
        ba.bt = this;
        ba.nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (ba.isDebug)
            Log.i(getString(R.string.app_name), "onCreate()");

        // This activity is handling the display of the alarms. Filter
        // on ALARMMANAGER intent and attach it to the handler.
        IntentFilter actFilter = new IntentFilter(TimingSvc.SERVICE);
        // When the TimingSvc.SERVICE broadcast arrives, actReceiver calls beginCountdown. This is
        // how a start requested through startSvc actually begins counting.
        registerReceiver(actReceiver, actFilter);

        IntentFilter almFilter = new IntentFilter(ALARMMANAGER);
        // Alarms from createCalEvent arrive here only while this activity is registered. onDestroy
        // unregisters both receivers.
        registerReceiver(almReceiver, almFilter);

        setContentView(R.layout.main);

        View main_layout = findViewById(R.id.main_layout);
        // res must be set before the first updateEvents call at the end of onCreate, because both
        // updateEvents and updateTime read colors through it.
        res = this.getResources();
        main_layout.setBackgroundColor(res.getColor(R.color.APP_BACKGROUND_COLOR));

        // The views are kept on ba so the listeners, updateTime and updateEvents can reach them.
        // They are replaced with the new instances on each create.
        ba.timeDisplay = (TextView)findViewById(R.id.timer);
        ba.profileName = (TextView)findViewById(R.id.profile_name);
        ba.startStop = (Button)findViewById(R.id.start_stop);
        ba.reset = (Button)findViewById(R.id.reset);
        ba.addEvent = (Button)findViewById(R.id.add_event);

        ba.profileName.setText(ba.strProfileName);

        //
        // RECREATING???
        if( savedInstanceState != null )
        {
            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onCreate(): savedInstance Found");

            // List of events
            // Remove the existing events
            ba.eventList.clear();

            // Recreate the events by reading them from the bundle...
            int size = savedInstanceState.getInt("eventSize");

            for(int i = 0; i < size; i++) {
                // Each event was written by onSaveInstanceState as its own serialized byte array
                // under "Event" plus its index, so the index and key format must match on both
                // sides.
                ByteArrayInputStream bIn = new ByteArrayInputStream(savedInstanceState.getByteArray("Event" + i));

                try {
                    ObjectInputStream oIn = new ObjectInputStream(bIn);
                    // If deserializing fails, the exception is logged and that one event is left
                    // out, so the list can come back shorter than eventSize.
                    List event = (List) oIn.readObject();
                    ba.eventList.add(event);

                } catch (StreamCorruptedException e) {
                    Log.e("StreamCorruptedException","There was an exception", e);
                } catch (IOException e) {
                    Log.e("IOException","There was an exception",e);
                } catch (ClassNotFoundException e) {
                    Log.e("ClassNotFoundException","There was an exception", e);
                }


            }

            int buttonState = savedInstanceState.getInt("bs");
            // The enums are stored by ordinal, so reordering the ButtonState or TimerState
            // constants would restore the wrong state. An index outside the array throws.
            ba.buttonState = BrewApp.ButtonState.values()[buttonState];

            int timerState = savedInstanceState.getInt("ts");
            ba.timerState = BrewApp.TimerState.values()[timerState];

            // These keys are the same short names onSaveInstanceState writes. "pal" exists only in
            // the Bundle; the fresh-load branch takes the pre-alert length from preferences
            // instead.
            ba.millisUntilFinished = savedInstanceState.getLong("ms");
            ba.boilTime = savedInstanceState.getLong("bt");
            ba.timerDuration = savedInstanceState.getLong("td");
            ba.maxSteepTime = savedInstanceState.getLong("mst");
            ba.strProfileName = savedInstanceState.getString("pn");
            ba.isTimerFinished = savedInstanceState.getBoolean("itf");
            ba.buttonEnabled = savedInstanceState.getBoolean("be");
            // A restored preAlertLength is what onResume compares the preference against to decide
            // whether alarms need rebuilding.
            ba.preAlertLength = savedInstanceState.getLong("pal");
        }

        //
        // FRESH LOAD!?
        else
        {
            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onCreate(): savedInstance NOT Found");

            // Default values should really exist yet user has nto touched prefs.
            try
            {
                // Setup default boil time...
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The "State" file is what saveState writes. Within this class, ba.mPrefs is
                // assigned only here, so saveState does nothing until this branch has run in the
                // process.
                ba.mPrefs = getSharedPreferences("State", 0);

                // Load the state.
                ba.boilTime = ba.mPrefs.getLong( "bt", Integer.parseInt(prefs.
                        getString(getString(R.string.default_boil_time), "60").trim()) * BrewApp.FROM_MIN_TO_MILLIS);
                // The fallback for "td" uses whatever ba.maxSteepTime holds at this moment,
                // because "mst" is only read on the next lines.
                ba.timerDuration = ba.mPrefs.getLong("td", ba.boilTime + ba.maxSteepTime );
                ba.millisUntilFinished = ba.mPrefs.getLong("ms", ba.timerDuration );
                // 0 means no steep phase. The duration then equals the boil time alone.
                ba.maxSteepTime = ba.mPrefs.getLong("mst", 0 );
                ba.strProfileName = ba.mPrefs.getString("pn", getString(R.string.default_profile_name) );
                ba.isTimerFinished = ba.mPrefs.getBoolean("itf", false );
                ba.buttonEnabled = ba.mPrefs.getBoolean("be", true );

                //
                // Grab the Pre-Event Time from prefs
                ba.preAlertLength = Integer.parseInt(prefs.getString("preEventTime", "60").trim()) ;

                // List of events
                ba.eventList.clear();
                // Only indices below eventSize are read. Keys left over from a longer list saved
                // earlier are ignored.
                int size = ba.mPrefs.getInt("eventSize", 0);

                for(int i = 0; i < size; i++) {
                    // Events rebuilt from preferences get no row views here. The updateEvents call
                    // at the end of onCreate creates them before updateTime touches uiCurrTime.
                    List event = new List();

                    event.eventId = ba.mPrefs.getString("eid" + i, "");
                    // Alarm ids default to 0 when missing. These fields are only carried along;
                    // setAlarms uses the eventCount sequence instead.
                    event.startEventAlarmId = ba.mPrefs.getInt("seaid" + i, 0);
                    event.endEventAlarmId = ba.mPrefs.getInt("eeaid" + i, 0);
                    event.eventName = ba.mPrefs.getString("en" + i, "");
                    event.origTime = ba.mPrefs.getLong("ot" + i, 0);
                    event.currTime = ba.mPrefs.getLong("ct" + i, 0);
                    event.steepTime = ba.mPrefs.getLong("st" + i, 0);

                    ba.eventList.add(event);
                }

                // Ordinal 0 is the ButtonState default on first run. For TimerState the default is
                // ordinal 1, not 0.
                int buttonState = ba.mPrefs.getInt("bs", 0);
                ba.buttonState = BrewApp.ButtonState.values()[buttonState];

                int timerState = ba.mPrefs.getInt("ts", 1);
                ba.timerState = BrewApp.TimerState.values()[timerState];
            }
            catch( ClassCastException e )
            {
                // SharedPreferences throws ClassCastException when a key was stored with a
                // different type. The state read so far is kept and the rest stays as ba already
                // held it.
                Log.e("ClassCastException","There was an exception", e);
            }
        }

        // Adjust the Start / stop button
        if( ba.buttonState == BrewApp.ButtonState.PAUSE )
        {
            // While the button reads pause, the timer is running, so reset is disabled to match
            // the state onStartPauseAction sets.
            ba.startStop.setText(R.string.pause);
            ba.reset.setEnabled(false);
        }
        else if( ba.buttonState == BrewApp.ButtonState.RESUME )
        {
            ba.startStop.setText(R.string.resume);
        }

        else if( ba.buttonState ==  BrewApp.ButtonState.START )
        {
            ba.startStop.setText(R.string.start);
        }

        // buttonEnabled is false after a finished session (see updateTime), so Start stays
        // disabled until reset or until a profile is created or loaded.
        if( ba.buttonEnabled )
        {
            ba.startStop.setEnabled(true);
        }
        else
        {
            ba.startStop.setEnabled(false);
        }

        ba.profileName.setText(ba.strProfileName);

        // Builds the table and fills in the times for the restored state.
        updateEvents();
    }

    @Override
    protected void onDestroy()
    {
        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "onDestroy()");

        // These unregistrations pair with the registrations in onCreate; removing either one would
        // leave a registration behind the destroyed activity.
        unregisterReceiver(actReceiver);
        unregisterReceiver(almReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "onSaveInstanceState()");

        // Time
        saveInstanceState.putLong("ms", ba.millisUntilFinished);
        // The time values are milliseconds. The keys match the restore branch of onCreate and the
        // keys saveState uses.
        saveInstanceState.putLong("bt", ba.boilTime);
        saveInstanceState.putLong("td", ba.timerDuration);
        saveInstanceState.putLong("mst", ba.maxSteepTime);

        saveInstanceState.putString("pn", ba.strProfileName);

        saveInstanceState.putBoolean("itf", ba.isTimerFinished);
        saveInstanceState.putBoolean("be", ba.buttonEnabled);
        saveInstanceState.putLong("pal", ba.preAlertLength);

        // Ordinals again, so the enum order has to stay fixed for the restore in onCreate.
        saveInstanceState.putInt("bs", ba.buttonState.ordinal() );
        saveInstanceState.putInt("ts", ba.timerState.ordinal() );

        //
        // List of events
        int size = ba.eventList.size();

        // onCreate reads this count to know how many "Event" entries to deserialize.
        saveInstanceState.putInt("eventSize", size );

        for(int i = 0; i < size; i++)
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            try
            {
                // Whole List objects are written with Java serialization, so that class has to
                // stay Serializable for this and for the restore in onCreate.
                ObjectOutputStream oOut = new ObjectOutputStream(bOut);
                oOut.writeObject(ba.eventList.get(i));

            }
            catch (IOException e)
            {
                Log.e("IOException","There was an exception",e);
            }

            // Stored even when writing failed, so the key exists for every index and the restore
            // loop can read each one.
            saveInstanceState.putByteArray("Event" + i, bOut.toByteArray());
        }

        // Called last, after the custom keys are in place, so the base class adds its own view
        // state to the same Bundle.
        super.onSaveInstanceState(saveInstanceState);
    }

///////////////////////////////////// Button Listeners / Actions //////////////////////////////////

    @Override
    public void onClick( View view )
    {
        // Event rows from updateEvents carry their event's name String as tag. The tag tests below
        // compare object identity with != and ==, not text.
        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "onClick()");

        // Edit Event Click
        if( view.getTag() != getString(R.string.add_event) )
        {
            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "Edit Event.");

            // Scans the whole list and opens an edit dialog for each event whose eventName is the
            // very object used as this row's tag.
            for( int i = 0; i < ba.eventList.size(); i++ )
            {
                if( view.getTag() == ba.eventList.get(i).eventName )
                {
                    // The times are passed as whole minutes; integer division drops any remainder
                    // below FROM_MIN_TO_MILLIS. The same two boolean flags are passed with
                    // different values from onBoilReadyListener.
                    EventDialog myDialog = new EventDialog( this, ba.eventList.get(i).eventName,
                            String.valueOf(ba.eventList.get(i).origTime / BrewApp.FROM_MIN_TO_MILLIS ),
                            String.valueOf( ba.eventList.get(i).steepTime / BrewApp.FROM_MIN_TO_MILLIS ),
                            ba.eventList.get(i).eventId, true, false,  new onEventReadyListener());

                    myDialog.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The value returned tells the framework whether to show the menu. If inflation fails,
        // false is returned and no menu appears.
        boolean inflated;              // Flag the status of the operation

        try
        {

            // Get a menu inflater.
            MenuInflater menuInflater = getMenuInflater();

            // Inflate the menu from XML into the menu.
            menuInflater.inflate(R.menu.main_menu, menu);
            inflated = true;
        }

        catch(InflateException e )
        {
            // Something bad happened.
            Log.e("InflateException","There was an exception",e);
            inflated = false;
        }

        return inflated;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // A handler that refuses an action returns false early. Every path that reaches the end of
        // the switch returns true.
        switch( item.getItemId() )
        {
            case R.id.new_profile:

                if( ba.isDebug)
                    Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.new_profile");

                // If we are running, then abort
                if( ba.timerState == BrewApp.TimerState.RUNNING )
                {
                    // A new profile is refused while counting down. This keeps the running service
                    // and its alarms from being left with a cleared event list.
                    Toast.makeText(this, "Please stop the timer before creating a new profile." , Toast.LENGTH_LONG).show();
                    return false;
                }

                // Stop the timer.
                stopTimer();

                // Reset all of the defaults.
                ba.startStop.setEnabled( true );
                // After stopTimer has cancelled this session's alarms, the controls go back to a
                // fresh, enabled Start.
                ba.buttonEnabled = true;

                ba.startStop.setText(R.string.start);
                ba.buttonState = BrewApp.ButtonState.START;
                // Here the state is PAUSED, while loading a profile sets STOPPED;
                // onStartPauseAction treats both the same way.
                ba.timerState = BrewApp.TimerState.PAUSED;

                ba.profileName.setText(R.string.default_profile_name);
                ba.strProfileName = getString(R.string.default_profile_name);

                // Setup default boil time...
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                try
                {
                    // The default boil time preference holds minutes as a string. For "60" the
                    // boil time becomes 60 * FROM_MIN_TO_MILLIS.
                    ba.boilTime = Integer.parseInt(prefs.getString(getString(R.string.default_boil_time), "60").trim()) * BrewApp.FROM_MIN_TO_MILLIS;
                    ba.maxSteepTime = 0;
                    // With no events, max steep is 0, so the whole duration is the boil and the
                    // countdown restarts from the top.
                    ba.timerDuration = ba.boilTime + ba.maxSteepTime;
                    ba.millisUntilFinished = ba.timerDuration;
                }
                catch( ClassCastException e )
                {
                    Log.e("ClassCastException","There was an exception",e);
                }

                // Resetting these counters lets showNotification reuse the lowest notification ids
                // for the next session.
                ba.eventNotificationNumber = 0;
                ba.sessionNotificationNumber = 0;

                ba.startStop.setText(R.string.start);

                // Remove the existing events
                ba.eventList.clear();

                // Refresh the events.
                updateEvents();

                // Kill all the pending notifications.
                if( ba.nm != null )
                {
                    // Removes every notification this app has posted, including ones from an
                    // earlier session.
                    ba.nm.cancelAll();
                }

                break;

		// Loading is refused while running for the same reason as a new profile: the running
		// alarms were built from the current events.
		case R.id.open:

            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.open");

            // If we are running, then abort
            if( ba.timerState == BrewApp.TimerState.RUNNING )
            {
                Toast.makeText(this, "Please stop the timer before loading a new profile." , Toast.LENGTH_LONG).show();
                return false;
            }

            // Kill all the pending notifications.
            if( ba.nm != null )
            {
                ba.nm.cancelAll();
            }

            // Get the cursor
            dm.open();
			// The dialog list is built from this cursor. The click handler re-queries and relies
			// on the row order being the same both times.
			Cursor profile_cursor  = dm.getAllProfileEntries();
            int num_rows = profile_cursor.getCount();

            // One slot per row. With zero profiles the dialog shows an empty list.
            CharSequence items[] = new CharSequence[num_rows];

            // Build the list from the cursor
            if (profile_cursor != null)
            {
                if (profile_cursor.moveToFirst())
                {
                    for( int row = 0; row < num_rows; row++ )
                    {
                        // Row by row, from the first row, so items[n] is the nth row of the query.
                        items[row] = profile_cursor.getString(DataManager.COL_PROFILE_NAME);
                        profile_cursor.moveToNext();
                    }
                }
            }

            // Close the cursor
            profile_cursor.close();
			// The database is closed while the dialog is shown and reopened inside the click
			// handler.
			dm.close();

            // Create and show the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.load_profile_msg);
            // item is the index of the tapped entry. It is turned back into a row by stepping the
            // re-queried cursor forward that many times.
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Get a cursor and move it into place
                    dm.open();
                    // A new query, because the first cursor was closed before the dialog opened. A
                    // profile added or removed meanwhile would shift the index.
                    Cursor profileCursor  = dm.getAllProfileEntries();

                    //
                    // Move the cursor
                    if( profileCursor.moveToFirst() )
                    {
                        // Stepping item times from the first row lands on the chosen profile. For
                        // example, item 2 means two moveToNext calls, reaching the third row.
                        for( int i = 0; i < item; i++)
                        {
                            profileCursor.moveToNext();
                        }
                    }

                    // loadProfile closes this cursor itself after reading the profile columns, and
                    // uses dm for the event query before dm.close below.
                    loadProfile( profileCursor );

                    // We are done with the cursor now...
                    dm.close();

                    // Set defaults for a stopped timer.
			        ba.startStop.setText(R.string.start);
                    ba.startStop.setEnabled(true);
                    ba.buttonEnabled = true;
                    ba.buttonState = BrewApp.ButtonState.START;
                    // A loaded profile starts stopped with a fresh full duration, which
                    // loadProfile has already set.
                    ba.timerState = BrewApp.TimerState.STOPPED;
                    ba.isTimerFinished = false;

			        // Builds rows for the loaded events and shows the new boil time.
			        updateEvents();
                }
            });
            builder.create().show();

			break;

		// Saving is allowed even while running, because it only writes the profile and its events
		// to the database.
		case R.id.save:

            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.save");

            //
            // Check to see if the profile exists, if so, update it.
            // if not, add it

            long profileId, eventId;

            // The whole profile table is scanned to find a profile whose name matches the
            // displayed name.
            dm.open();
            Cursor profileCursor  = dm.getAllProfileEntries();

            // -1 stays the id if the cursor is null or the insert fails. The event removal and
            // inserts below still run with it.
            profileId = -1;

            if (profileCursor != null)
            {
                // The saved name is the one currently shown on screen, paired with the boil time
                // in milliseconds.
                DataManager.Profiles profile = dm.new Profiles( String.valueOf( ba.profileName.getText() ), ba.boilTime);
                boolean profileUpdated = false;

                if( profileCursor.moveToFirst() )
                {
                    String currProfileName = String.valueOf( ba.profileName.getText() );

                    do
                    {
                        // Profile Exists, update it
                        if( currProfileName.equals( profileCursor.getString(DataManager.COL_PROFILE_NAME) ) )
                        {
                            // Every row with the same name is updated. profileId ends up holding
                            // the last matching row's id.
                            profileId = profileCursor.getInt(DataManager.COL_PROFILE_ID);
                            // The update's result is only logged. profileUpdated is set even if
                            // the update failed, so no insert follows.
                            if( dm.updateProfile(profileId, profile) == false )
                            {
                                // Report the error
                                Log.e(getString(R.string.app_name), "The profile has not been updated" );
                            }

                            // Marks that a matching profile exists, so the insert below is
                            // skipped.
                            profileUpdated = true;
                        }

                    }while(profileCursor.moveToNext());
                }

                // Still have not updated the profile, so add it now.
                if( profileUpdated == false )
                {
                    // No profile had this name, so a new row is inserted and its row id becomes
                    // the owner of the events.
                    profileId = dm.insertProfileEntry(profile);

                    // Did the insert fail?
                    if( profileId == -1 )
                    {
                        // Report the error
                        Log.e(getString(R.string.app_name), "Insert Profile Entry Failed" );
                    }
                }
            }

            // Close the profile cursor and we will add the events in a moment
            profileCursor.close();

            //
            // Remove all existing events and then start adding them.
            dm.removeAllEventsFromProfile(profileId);

            // The profile's old events were all removed just above, so each current event is
            // inserted fresh. The saved set then matches the list exactly, including deletions.
            for (int i = 0; i < ba.eventList.size(); i++)
            {
                // Build the new event
                DataManager.Events new_event = dm.new Events(
                        ba.eventList.get(i).eventId,
                        ba.eventList.get(i).eventName,
                        ba.eventList.get(i).origTime,
                        ba.eventList.get(i).steepTime,
                        profileId );

                // Insert it into the database
                eventId = dm.insertEventEntry(new_event);

                // Did the insert fail?
                if (eventId == -1)
                {
                    // Report the error
                    Log.e(getString(R.string.app_name), "Insert Event Enrty failed" );
                }
            }

            // Closed only after the last event insert, because the inserts need the open database.
            dm.close();

            // The toast appears even when an insert or update failed; those failures only go to
            // the log.
            Toast.makeText(this, "Profile Saved!" , Toast.LENGTH_LONG).show();

            break;

        // Deleting is refused while running, like opening or starting a new profile.
        case R.id.delete:

            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.delete");

            // If we are running, then abort
            if( ba.timerState == BrewApp.TimerState.RUNNING )
            {
                Toast.makeText(this, "Stop the timer before deleteing a profile." , Toast.LENGTH_LONG).show();
                return false;
            }

            // Get the cursor
            dm.open();
            // This reuses the cursor, count and items variables declared in the open case. They
            // share the switch's scope.
            profile_cursor  = dm.getAllProfileEntries();
            num_rows = profile_cursor.getCount();

            items = new CharSequence[num_rows];

            // Build the list from the cursor
            if (profile_cursor != null)
            {
                if (profile_cursor.moveToFirst())
                {
                    for( int row = 0; row < num_rows; row++ )
                    {
                        items[row] = profile_cursor.getString(DataManager.COL_PROFILE_NAME);
                        profile_cursor.moveToNext();
                    }
                }
            }

            // Close the cursor
            profile_cursor.close();
            dm.close();

            // Create and show the dialog.
            builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.delete_profile_msg);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Get a cursor and move it into place
                    dm.open();

                    // As in the open handler, a new query is stepped forward item rows to reach
                    // the tapped profile.
                    Cursor profile_cursor  = dm.getAllProfileEntries();

                    //
                    // Move the cursor
                    if( profile_cursor.moveToFirst() )
                    {
                        for( int i = 0; i < item; i++)
                        {
                            profile_cursor.moveToNext();
                        }
                    }

                    // The id is read before anything is removed, so the events and the profile row
                    // are removed by the same key.
                    int profile_id = profile_cursor.getInt(DataManager.COL_PROFILE_ID);

                    // Events are removed first, then the profile. A failed event removal is only
                    // logged, and the profile is removed anyway.
                    if( dm.removeAllEventsFromProfile(profile_id) != true )
                    {
                        Log.e(getString(R.string.app_name), "Unknown Error removing all events from profile");
                    }

                    // The current on-screen profile and its events are not touched; only the
                    // stored copy goes.
                    dm.removeProfileEntry(profile_id);

                    // We are done with the cursor now...
                    profile_cursor.close();
                    dm.close();
                }
            });

            builder.create().show();
            break;

        // Changes made there take effect in onResume, which re-reads the font sizes and the
        // pre-event time.
        case R.id.preferences:
            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.preferences");

            // startActivity throws ActivityNotFoundException if the preferences activity is not
            // declared; that is logged instead of crashing.
            try {
                Intent prefsIntent = new Intent(this, ZalrovanPreferenceActivity.class);
                this.startActivity(prefsIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("ActivityNotFoundException", "The activity could not be found.",e);
            }
            break;

        // The about dialog is shown in every build. Debug builds also get the test-profile prompt
        // below.
        case R.id.aboutapp:
            if( ba.isDebug)
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.aboutapp");
            try {
                // create throws PackageManager.NameNotFoundException when the package information
                // it looks up is not found. The exception is logged and no dialog is shown.
                AboutDialogBuilder.create(this).show();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("NameNotFoundException", "There was an exception",e);
            }

            // Only when ba.isDebug is set: confirming calls dm.createTestProfiles, which the
            // message warns will replace the stored profiles.
            if( ba.isDebug )
            {
                AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                alt_bld.setMessage("Continuing will delete all existing profiles, Do you want to continue?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'Yes' Button

                                dm.createTestProfiles();

                                // Reply to the user
                                Toast.makeText(Zalrovan.this, "Test Profile Loaded!", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Action for 'NO' Button
                            }
                        });
                AlertDialog alert = alt_bld.create();
                // Title for AlertDialog
                alert.setTitle("Continue?");
                alert.show();
            }
            break;

        // The help text is assembled as HTML fragments and handed to InstructDialog.
        case R.id.instructions:
            if( ba.isDebug )
                Log.i(getString(R.string.app_name), "onOptionsItemSelected():R.id.instructions");
            String how_str = "<b>How To Use</b><br>";

            String instruct_str = "<small>\u2022 Using the menu, create a new profile and give it a name by touching the \"Profile Name\" button.<br>" +
                    "\u2022 Next, touch the \"Boil Time\" button and enter a boil time in minutes.<br>" +
                    "\u2022 Add each event (Hops, Spices, Wort Chiller, anything you want!) to the profile by touching the \"Add Event\" button at the bottom. " +
                    "(Remember, each event can also have a post-boil steeping time associated with it. If a boil time is set to 0 and a steeping time greater than 0 is used, " +
                    "the event will start when the boil completes.)<br>" +
                    "\u2022 Once all the events have been added, choose \"Save\" from the menu. The profile will be saved under the profile name given.<br>" +
                    "\u2022 Touch \"Start\" when your wort starts to boil.<br>" +
                    "\u2022 Use the \"Pause/Resume\" button to stop and start the timer during the brew session.<br>" +
                    "\u2022 Touching an event during the brew session will allow it to be edited in realtime without having to pause the countdown.</small><br><br>";

            String col_str = "<b>What Do the Different Columns Mean?</b><br>";

            String event_str = "<small><b>Event</b></small><br>";

            String event_def_str = "<small>These are the individual events that make up the brewing session. This can " +
                    "range from hop and kettle additions during the boil to the steeping of spices, etc. after the boil.</small><br>";

            String mtb_str = "<small><b>MTB</b></small><br>";

            String mtb_def_str = "<small><b><i>(Minutes To Boil)</i></b> - This value represents the total minutes that this event or addition should be in the active boil.</small><br>";

            String mts_str = "<small><b>MTS</b></small><br>";
            String mts_def_str = "<small><b><i>(Minutes To Steep)</i></b> - This value represents the total minutes that this event or addition should be steeping in "  +
                    "the kettle after the boil is complete. This is for POST boil steeping events.</small><br>";

            String mte_str = "<small><b>MTE</b></small><br>";
            String mte_def_str = "<small><b><i>(Minutes Till Event)</i></b> - This value represents the total minutes that remain until this event or addition is added to " +
                    "the kettle (or in the case of steeping possibly removed from the kettle). After the boil completes, this value represents how long the event or addition " +
                    "has been steeping in the kettle.</small><br>";

            // Joins the sections in display order: how-to, then the column legend for Event, MTB,
            // MTS and MTE.
            String master = how_str.concat(instruct_str);
            master  = master.concat(col_str);
            master  = master.concat(event_str);
            master  = master.concat(event_def_str);
            master  = master.concat(mtb_str).concat(mtb_def_str);
            master  = master.concat(mts_str);
            master  = master.concat(mts_def_str);
            master  = master.concat(mte_str);
            master  = master.concat(mte_def_str);

            // InstructDialog gets the finished HTML string and null as its third argument.
            InstructDialog myDialog = new InstructDialog( this, master, null );

            myDialog.show();

            break;

        default:
            break;
        }
        // True marks the selection as handled, including for ids this switch does not list.
        return true;
    }

///////////////////////////////////// Profile Management //////////////////////////////////////////

    private void loadProfile( Cursor profileCursor )
    {
        // The id is read before the cursor is closed below; the event query needs it.
        int profile_id  = profileCursor.getInt(DataManager.COL_PROFILE_ID);

        // Set the name and boil time...
        ba.profileName.setText( profileCursor.getString(DataManager.COL_PROFILE_NAME) );
        ba.strProfileName = profileCursor.getString(DataManager.COL_PROFILE_NAME);
        // The boil time comes from an int column and is used as milliseconds, the same unit the
        // save path stores from ba.boilTime.
        ba.boilTime = profileCursor.getInt(DataManager.COL_OVERALL_BOIL_TIME);

        // The caller's cursor is closed here. Callers must not read it after loadProfile returns.
        profileCursor.close();

        //
        // Get a cursor and move it into place
        Cursor eventCursor = dm.getAllEventEntriesForProfile( profile_id );

        // The list is rebuilt from scratch, so no events from the previous profile remain.
        ba.eventList.clear();
        // Reset so the loop below finds the profile's own maximum steep time, not one from the
        // profile loaded before.
        ba.maxSteepTime = 0;

        if( eventCursor != null )
        {
            if( eventCursor.moveToFirst() )
            {
                do
                {
                    // Random alarm ids for the event
                    Random rand = new Random();

                    //
                    // Build the new event
                    List event = new List();

                    event.eventId = eventCursor.getString(DataManager.COL_EVENT_ID);
                    event.eventName = eventCursor.getString(DataManager.COL_EVENT_NAME);
                    event.origTime = eventCursor.getInt(DataManager.COL_BOIL_TIME);
                    event.steepTime = eventCursor.getInt(DataManager.COL_STEEP_TIME);

                    // Each loaded event gets random start and end alarm ids. Events added through
                    // the dialog get 0 for both instead.
                    event.startEventAlarmId = rand.nextInt();
                    event.endEventAlarmId = rand.nextInt();

                    //
                    // Became the new maximum steep time?
                    if( ba.maxSteepTime < event.steepTime )
                    {
                        // A running maximum. For steep times of 300000, 900000 and 600000 it ends
                        // at 900000.
                        ba.maxSteepTime = event.steepTime;
                    }

                    // Only events that start after the boil begins get a currTime: boil 3600000
                    // with origTime 900000 gives 2700000. Otherwise currTime stays as the new List
                    // left it.
                    if( (ba.boilTime - event.origTime) > 0 )
                    {
                        event.currTime = ba.boilTime - event.origTime;
                    }

                    ba.eventList.add(event);

                }while(eventCursor.moveToNext());
            }

            // We are done with the cursor now...
            eventCursor.close();
        }

        // The session is the boil followed by the longest steep, and the countdown restarts from
        // that full length.
        ba.timerDuration = ba.boilTime + ba.maxSteepTime;
        ba.millisUntilFinished = ba.timerDuration;
    }

///////////////////////////////////// Timer Service Management ////////////////////////////////////

	private void startTimer(long timerDuration)
	{
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: startTimer");

        // Job 1 starts the timer
        Intent intent = new Intent(TIMER);
        // Job 1L means start. The broadcast carries the remaining milliseconds, so a resume
        // continues from where the pause left off.
        intent.putExtra(TIMER_JOB, 1L);
        intent.putExtra(TIMER_DURATION, timerDuration);
        // Alarms are scheduled right after the start broadcast. setAlarms reads
        // ba.millisUntilFinished, so it must hold the value just sent.
        sendBroadcast(intent);

        // Set the alarms
        setAlarms(ba.eventList);
	}
	
	private void stopTimer()
	{
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: stopTimer");

        // Kill the alarms
        killAlarms(ba.eventList);

        // Job 2 stops the timer
        Intent intent = new Intent(TIMER);
		// Job 2L means stop. The alarms were cancelled just before, while ba.eventCount still held
		// the range used by the last setAlarms call.
		intent.putExtra(TIMER_JOB, 2L);
		sendBroadcast(intent);
	}

    /**
     * Used whenever the running session has to absorb a change: a positive steepDelta lengthens
     * what is left, a negative one shortens it.
     */
    private void restartTimer(long steepDelta)
    {
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: restartTimer");
        // Stopping first cancels the old alarms while ba.eventCount still covers them. Starting
        // first would reset the count and leave those alarms set.
        stopTimer();
        // Example: 1000000 ms left and a new longest steep 300000 above the old one gives 1300000
        // ms to run.
        ba.millisUntilFinished += steepDelta;

        if( ba.isDebug )
            debugInfo();

        // Restarts the timer and re-creates every alarm from the adjusted remaining time.
        startTimer(ba.millisUntilFinished);
    }

///////////////////////////////////// Timing Management ///////////////////////////////////////////

    public void updateTime()
    {
        // Time elapsed since the start of the whole session, in milliseconds. It decides whether
        // the display is in the boil phase or the steep phase.
        long overallTimeElapsed;

        // Figure out how much time is left...
        if( ba.isTimerFinished )
        {
            // A finished timer is pinned one second before the end. With no steep time, elapsed =
            // boil - 1000, which stays in the boil branch and shows 00 : 00. With steep time, the
            // steep branch adds the 1000 back and shows the full maxSteepTime.
            overallTimeElapsed = ba.timerDuration - 1000;
        }

        else
        {
            // Example: duration 4200000 and 1000000 remaining give 3200000 elapsed.
            overallTimeElapsed = ba.timerDuration - ba.millisUntilFinished;
        }

        // Remaining boil time: with boil 3600000 and 3200000 elapsed, this is 400000.
        long boilTimeDisplay = ba.boilTime - overallTimeElapsed;
        // Time since the boil ended. It is negative during the boil and is only used in the steep
        // branch.
        long steepTimeDisplay = overallTimeElapsed - ba.boilTime;
        int eventListSize = ba.eventList.size();

        // Still in the boil phase of the timer.
        if( overallTimeElapsed < ba.boilTime )
        {
            // Wert kalt?
            if( ba.isTimerFinished )
            {
                // Only a finished timer with no steep phase reaches this branch; the display stays
                // at zero in the done color.
                ba.timeDisplay.setText(formatTime(0));
                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_DONE_COLOR));
            }

            else
            {
	   			// Just before end of boil, notify boil warning color.
	            if( boilTimeDisplay < BrewApp.WARN_TIME && boilTimeDisplay > BrewApp.CRIT_TIME )
	            {
	                // Show the warning color for the Boil Timer
	                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_WARN_COLOR));
	            }

	               // OMG your about to blow dude..
	            else if(boilTimeDisplay <= BrewApp.CRIT_TIME)
	            {
	            	// Flag the new stop color
	                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_CRIT_COLOR));
	            }

	            else
	            {
	                // Flag the normal timer color
	                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_NORMAL_TIMER_COLOR));
	            }

                // The color thresholds compare the remaining boil with WARN_TIME and CRIT_TIME:
                // warning strictly between them, critical at or below CRIT_TIME.
                ba.timeDisplay.setText(formatTime(boilTimeDisplay));
            }

           // Update any events notes...
           for( int i = 0; i < eventListSize; i++ )
           {
	            // Time left until the event starts
	            long timeRemaining = boilTimeDisplay - ba.eventList.get(i).origTime;
    
	            // Adjust the color and the current time for the events
	            if( timeRemaining <= 0 )
	            {
	                // Clamped so an event already started shows 00 : 00 in the done color instead
	                // of a negative time.
	                timeRemaining = 0;
	                // origTime is how long before the end of the boil the event begins. With
	                // 400000 ms of boil left and origTime 300000, there are 100000 ms to go.
	                ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_DONE_COLOR));
	            }
	            
	            // Just before the event, notify boil warning color.
	            else if( timeRemaining < BrewApp.WARN_TIME && timeRemaining > BrewApp.CRIT_TIME )
	            {
	                // Show the warning color for the event...
	                ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_WARN_COLOR));
	            }
	            
	            // Timer is about to blow, stop immediately...
	            else if(timeRemaining <= BrewApp.CRIT_TIME)
	            {
	                ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_CRIT_COLOR));
	            }
	            
	            else
	            {
	            	// Still have plenty of time left...
	                ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_NORMAL_COLOR));
	            }
	            
	            // uiCurrTime is created by updateEvents for each event. An event added to
	            // ba.eventList must go through updateEvents before this loop runs.
	            ba.eventList.get(i).uiCurrTime.setTypeface(null, Typeface.BOLD);
	            // SPANNABLE matches the buffer type updateEvents uses for its header cells.
	            ba.eventList.get(i).uiCurrTime.setText(formatTime(timeRemaining),TextView.BufferType.SPANNABLE);
            }
        }

        // We have moved into the steeping phase of the timer.
        else
        {
            // Counts the events handled in this phase.
            int steepCount = 0;
            // Adding 1000 shifts the steep clock by a second. Example: elapsed 3601000 with boil
            // 3600000 gives 1000 before the shift and 2000 after.
            steepTimeDisplay += 1000;
            ba.timeDisplay.setText(formatTime(steepTimeDisplay));

            if( ba.isTimerFinished )
            {
                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_DONE_COLOR));
            }
            else
            {
                ba.timeDisplay.setTextColor(res.getColor(R.color.TIME_STEEP_TIMER_COLOR));
            }

            for( int i = 0; i < eventListSize; i++ )
            {
                // Update steep only the notes.
                if( ba.eventList.get(i).steepTime >= 0)
                {
                    steepCount++;
                    long overallTimeLeft;
                    
                    // Adjust for end of steep time.
                    if( steepTimeDisplay >= ba.eventList.get(i).steepTime)
                    {
                        // Once an event's steep time has passed, its cell stops at its own steep
                        // length, in the done color.
                        overallTimeLeft = ba.eventList.get(i).steepTime;
                        ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_DONE_COLOR));
                    }

                    else
                    {
                    	// Still steeping: the cell shows the same elapsed steep time as the main
                    	// display, in the steep color.
                    	overallTimeLeft = steepTimeDisplay;
                        ba.eventList.get(i).uiCurrTime.setTextColor(res.getColor(R.color.TIME_STEEP_COLOR));
                    }

                    ba.eventList.get(i).uiCurrTime.setTypeface(null, Typeface.BOLD);
                    ba.eventList.get(i).uiCurrTime.setText(formatTime(overallTimeLeft), TextView.BufferType.SPANNABLE);
                }
            }
		}

        // The timer is finished
        if( ba.isTimerFinished )
        {
            // When the finished flag is seen, the timer and its alarms are stopped, the service is
            // stopped, and the state is saved right away.
            stopTimer();
            ba.stopSvc();

            saveState();

            ba.startStop.setText(R.string.start);
            // Start stays disabled until reset, a new profile or a profile load enables it.
            // buttonEnabled carries that across recreation.
            ba.startStop.setEnabled(false);
            ba.buttonEnabled = false;
            ba.buttonState = BrewApp.ButtonState.START;
            ba.timerState = BrewApp.TimerState.STOPPED;
            // Reset is enabled as the way back to a full countdown.
            ba.reset.setEnabled(true);
        }
    }

    private void updateEvents()
    {
        // Called after every change to the event list or to the font sizes. The views are
        // discarded and rebuilt each time instead of being updated in place.
        tl = (TableLayout)findViewById(R.id.event_table);

        tl.setColumnStretchable(0, true);
        tl.setColumnShrinkable(0, true);

        // Clears the old header and rows. The views they held become unused once the new ones are
        // assigned below.
        tl.removeAllViews();

        //
        // Build the table header/column titles
        TableRow tr = new TableRow(this);
        // The header row is row 0. Event rows follow in ba.eventList order, which the event
        // listener keeps sorted by origTime, largest first.
        tr.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        tr.setBackgroundColor(res.getColor(R.color.APP_COLUMN_HEADER_COLOR));

        // Event name
        TextView titleEventName = new TextView(this);
        String temp = getString(R.string.event_title);
        titleEventName.setTextColor(res.getColor(R.color.APP_COLUMN_HEADER_TEXT_COLOR));
        titleEventName.setText(temp, TextView.BufferType.SPANNABLE);
        titleEventName.setPadding(3, 0, 0, 0);
        // The cast works because the text was set with BufferType.SPANNABLE. The span bolds the
        // whole title, from 0 to its length.
        Spannable eventNameSpan = (Spannable) titleEventName.getText();
        eventNameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, eventNameSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleEventName.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        titleEventName.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize + 2);
        tr.addView(titleEventName);

        // Original Time
        TextView titleOrigTime = new TextView(this);
        // The trailing spaces widen the time column headers, which sets the width of the number
        // columns below them.
        temp = getString(R.string.event_col_2) + "   ";
        titleOrigTime.setTextColor(res.getColor(R.color.APP_COLUMN_HEADER_TEXT_COLOR));
        titleOrigTime.setText(temp, TextView.BufferType.SPANNABLE);
        Spannable origTimeSpan = (Spannable) titleOrigTime.getText();
        origTimeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, origTimeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleOrigTime.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        titleOrigTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize + 2);
        tr.addView(titleOrigTime);

        // Steep Time
        TextView titleSteepTime = new TextView(this);
        temp = getString(R.string.event_col_3) + "   ";
        titleSteepTime.setTextColor(res.getColor(R.color.APP_COLUMN_HEADER_TEXT_COLOR));
        titleSteepTime.setText(temp, TextView.BufferType.SPANNABLE);
        Spannable steepTimeSpan = (Spannable) titleSteepTime.getText();
        steepTimeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, steepTimeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSteepTime.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        titleSteepTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize + 2);
        tr.addView(titleSteepTime);

        // Current Time
        TextView titleCurrTime = new TextView(this);
        temp = getString(R.string.event_col_4) + "   ";
        titleCurrTime.setTextColor(res.getColor(R.color.APP_COLUMN_HEADER_TEXT_COLOR));
        titleCurrTime.setText(temp, TextView.BufferType.SPANNABLE);
        titleCurrTime.setPadding(0, 0, 4, 0);
        Spannable currTimeSpan = (Spannable) titleCurrTime.getText();
        currTimeSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,currTimeSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleCurrTime.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT ) );
        titleCurrTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize + 2);
        tr.addView(titleCurrTime);

        // Add the row to the table
        tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // One row per event, created with ba.bt as Context and click listener. The row is tagged
        // with the event's name String so onClick can find it.
        for( int i = 0; i < ba.eventList.size(); i++ )
        {
            TableRow tr1 = new TableRow( ba.bt );
            tr1.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Rows route taps to onClick, which opens the edit dialog for the matching event.
            tr1.setOnClickListener( ba.bt );

            // Alternating background: index 0, the first event row, gets the even color and index
            // 1 the odd color.
            if( (i % 2) > 0 )
            {
                tr1.setBackgroundColor(res.getColor(R.color.APP_COLUMN_ODD_ROW_COLOR));
            }

            else
            {
                tr1.setBackgroundColor(res.getColor(R.color.APP_COLUMN_EVEN_ROW_COLOR));
            }

            List event = ba.eventList.get(i);
            // The exact eventName object is stored as tag, which the identity comparison in
            // onClick depends on.
            tr1.setTag(event.eventName);

            // Event Name
            event.uiEventName = new TextView(ba.bt);
            event.uiEventName.setTextColor(res.getColor(R.color.EVENT_TEXT_COLOR));
            event.uiEventName.setText(event.eventName);
            event.uiEventName.setPadding(3, 0, 0, 0);
            event.uiEventName.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            event.uiEventName.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize);
            tr1.addView( event.uiEventName );

            // Original Time
            event.uiOrigTime = new TextView(ba.bt);
            event.uiOrigTime.setTextColor(res.getColor(R.color.EVENT_TEXT_COLOR));
            // Whole minutes, by integer division of the stored milliseconds.
            event.uiOrigTime.setText(String.valueOf(event.origTime / BrewApp.FROM_MIN_TO_MILLIS));
            event.uiOrigTime.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            event.uiOrigTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize);
            tr1.addView( event.uiOrigTime );

            // Steep Time
            event.uiSteepTime = new TextView(ba.bt);
            event.uiSteepTime.setTextColor(res.getColor(R.color.EVENT_TEXT_COLOR));
            event.uiSteepTime.setText(String.valueOf(event.steepTime / BrewApp.FROM_MIN_TO_MILLIS));
            event.uiSteepTime.setLayoutParams(new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            event.uiSteepTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize);
            tr1.addView( event.uiSteepTime );

            // Current Time
            event.uiCurrTime = new TextView(ba.bt);
            // Text and color are left empty here. updateTime, called at the end of this method,
            // fills them in.
            event.uiCurrTime.setPadding(0, 0, 4, 0);
            event.uiCurrTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, ba.tableFontSize);
            tr1.addView( event.uiCurrTime );

            // Add the row to the table
            tl.addView(tr1, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // Now that the events have been updated, call the update time
		// function to keep time and events in sync.
        updateTime();
    }

///////////////////////////////////// UI Management ///////////////////////////////////////////////
	
	// Start -> Pause -> Resume -> Pause -> Resume -> ......

    public void beginCountdown()
    {
        // Entered either directly from onStartPauseAction when the service is bound, or from
        // actReceiver. The remaining time is passed on unchanged, so a resume continues.
        startTimer(ba.millisUntilFinished);

        // Set the button to pause.
        ba.startStop.setText(R.string.pause);

        // Change the state
        ba.buttonState = BrewApp.ButtonState.PAUSE;
        ba.timerState = BrewApp.TimerState.RUNNING;
    }

	// User has pressed pause/resume
	public void onStartPauseAction( View view )
	{
        // The button alternates between starting and pausing according to ba.timerState.
        switch( ba.timerState )
        {
            case RUNNING:
                if( ba.isDebug )
                    Log.i(getString(R.string.app_name), "Stopping Timer.");

                stopTimer();
                // Pausing also stops the service. After a pause, ba.isBound decides in the PAUSED
                // case whether a resume goes through startSvc.
                ba.stopSvc();

                ba.startStop.setText(R.string.resume);

                ba.buttonState = BrewApp.ButtonState.RESUME;
                ba.timerState = BrewApp.TimerState.PAUSED;

                // Reset is only offered while the countdown is not moving.
                ba.reset.setEnabled(true);

                break;

            case PAUSED:
            case STOPPED:
                if( ba.isDebug )
                    Log.i(getString(R.string.app_name), "Starting Timer.");

                //
                // Check to see if the service is bound, and if not, bind it.
                if( ba.isBound == false )
                {
                    // The countdown is not begun here; actReceiver calls beginCountdown when the
                    // TimingSvc.SERVICE broadcast arrives.
                    ba.startSvc();
                }

                //
                // Service is already bound, just start immediately.
                else
                {
                    // Bound already, so there is nothing to wait for and the countdown starts now.
                    beginCountdown();
                }

                // Reset is disabled as soon as a start is requested, even before the countdown
                // actually begins.
                ba.reset.setEnabled(false);
                break;

            default:
                break;
        }
    }
	 
	// User has pressed reset button 
	public void onResetAction( View view )
	{
		// Build an alert dialog to confirm the operation
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        // Confirmation is needed because reset discards the session's progress, its alarms and its
        // notifications.
        alt_bld.setMessage("Do you want to reset the timer?")
               .setCancelable(false)

                // Handle the No case...
               .setNegativeButton("No", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Action for 'NO' Button
                   }
               })

                // Handle the yes case...
              .setPositiveButton("Yes", new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int id)
                  {
                      // Action for 'Yes' Button

                      // The timer is finished
                      stopTimer();
                      // The yes path stops the timer, its alarms and the service before restoring
                      // a full-length idle state.
                      ba.stopSvc();
                      ba.startStop.setEnabled(true);
                      ba.buttonEnabled = true;

                      ba.startStop.setText(R.string.start);
                      ba.buttonState = BrewApp.ButtonState.START;
                      // Reset leaves the timer PAUSED, the same state a new profile gets.
                      ba.timerState = BrewApp.TimerState.PAUSED;

                      // Rebuilt from the current boil time and longest steep. Event edits made
                      // during the session are kept.
                      ba.timerDuration = ba.boilTime + ba.maxSteepTime;
                      ba.millisUntilFinished = ba.timerDuration;

                      // The notification id counters restart together with the session.
                      ba.eventNotificationNumber = 0;
                      ba.sessionNotificationNumber = 0;
                      ba.isTimerFinished = false;

                      // Show the events again
                      updateEvents();

                      // Kill all the pending notifications.
                      if( ba.nm != null )
                      {
                          ba.nm.cancelAll();
                      }
                  }
              });

        // create alert dialog
        AlertDialog alert = alt_bld.create();

        // show alert dialog
        alert.setTitle("Reset?");
        alert.show();
    }
	
	// User has pressed new event button
	public void onNewEventAction( View view )
	{
        // Adding is allowed while running. onEventReadyListener restarts the timer so the new
        // event gets its alarms.
        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "New Event.");

        // Always allow new events
        EventDialog myDialog = new EventDialog(this, "", "", "0",null, false, false, new onEventReadyListener());
        // The empty name and time, "0" steep time and null id open the dialog in add mode. The
        // null id makes the listener create a new event.
        myDialog.show();
    }
	
	/**
	 * Writes ba's state to the "State" preferences read by the fresh-load branch of onCreate.
	 * Called from onPause and when a session finishes.
	 */
	public void saveState()
	{
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: saveState()");
		
		// Save the state into the preferences
		if( ba.mPrefs != null )
		{
			// Skipped when ba.mPrefs is null, which is the case until the fresh-load branch of
			// onCreate has run.
			SharedPreferences.Editor ed = ba.mPrefs.edit();
			
			// Time
			ed.putLong("ms", ba.millisUntilFinished);
			ed.putLong("bt", ba.boilTime);
			ed.putLong("td", ba.timerDuration);
			ed.putLong("mst", ba.maxSteepTime);

			ed.putString("pn", ba.strProfileName );
			
			ed.putBoolean("itf", ba.isTimerFinished );
			ed.putBoolean("be", ba.buttonEnabled );
			
		    // Ordinal encoding, matching how onCreate reads them back.
		    ed.putInt("bs", ba.buttonState.ordinal() );
		    ed.putInt("ts", ba.timerState.ordinal() );
		
			// Get the size of the new list
			int size = ba.eventList.size();

            // The count bounds the read loop in onCreate, so per-index keys from a longer earlier
            // list do no harm.
            ed.putInt("eventSize", size);

			// Save the new list into the state.
			for( int i = 0; i < size; i++ )
            {
                // Each event is flattened into keys of prefix + index: eid, seaid, eeaid, en, ot,
                // ct and st.
                ed.putString("eid" + i, ba.eventList.get(i).eventId);
				ed.putInt("seaid" + i, ba.eventList.get(i).startEventAlarmId);
				ed.putInt("eeaid" + i, ba.eventList.get(i).endEventAlarmId);
				ed.putString("en" + i, ba.eventList.get(i).eventName);
				ed.putLong("ot" + i, ba.eventList.get(i).origTime);
				ed.putLong("ct" + i, ba.eventList.get(i).currTime);
				ed.putLong("st" + i, ba.eventList.get(i).steepTime);
	        }
			
			// commit writes synchronously, so the state is on disk before onPause returns.
			ed.commit();
		}
	}
	
	// Boil time from the user
	public void onEnterTime( View view )
	{
		// Allow the user to change the time if the timer is NOT running...
        if( ba.timerState == BrewApp.TimerState.RUNNING )
        {
            // The boil time is the base of every alarm, so it cannot be changed while the
            // countdown runs; the user is told to stop first.
            Toast.makeText(this, "Stop the timer before changing the boil time." , Toast.LENGTH_LONG).show();
        }
        else
        {
        	// Pop up the boil dialog
            BoilTimeDialog myDialog = new BoilTimeDialog( this, ba.boilTime / BrewApp.FROM_MIN_TO_MILLIS, new onBoilReadyListener() );

            // The dialog gets the current boil time in whole minutes and reports back through
            // onBoilReadyListener.
            myDialog.show();
        }
    }
	
	// Profile Name from the user
	public void onEnterProfileName(View view)
	{
		// Pop up the Enter Profile Dialog.
        ProfileNameDialog myDialog = new ProfileNameDialog(this, ba.strProfileName, new onProfileNameReadyListener());
        // The current name is passed as the starting text. A null result leaves the name
        // unchanged.
        myDialog.show();	
	}
	
    /**
     * notification_type selects a group: 1 for event start and end, 2 for boil or session
     * complete, 3 for pre-event. Each group has its own sound preference and its own id sequence.
     */
    private void showNotification(int notification_type, String notify_ticker, String notify_title, String notify_text)
    {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.ic_stat_notify_zalrovan, notify_ticker,System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, Zalrovan.class);
        // These extras ride on the Intent that reopens this activity when the notification is
        // tapped.
        intent.putExtra("extendedTitle", notify_title);
        intent.putExtra("extendedText", notify_text);

        // Prevents the app from relaunching if it arrives again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, every notification shares one PendingIntent identity.
        // An existing matching PendingIntent is returned as is.
        PendingIntent startIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,0);

        try
        {
            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(getApplicationContext(),notify_title,notify_text,startIntent);

            // Pull the settings so we know the sound that we should use and other settings.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String strRingtonePreference;

            // Each type reads its own ringtone preference. If none is set, the system notification
            // sound URI is used.
            if( notification_type == 1 )
            {
                strRingtonePreference = prefs.getString(getString(R.string.event_notification_sound), "content://settings/system/notification_sound");
                notification.sound = Uri.parse(strRingtonePreference);
            }

            else if( notification_type == 2 )
            {
                strRingtonePreference = prefs.getString(getString(R.string.session_notification_sound), "content://settings/system/notification_sound");
                notification.sound = Uri.parse(strRingtonePreference);
            }

            else if( notification_type == 3 )
            {
                strRingtonePreference = prefs.getString(getString(R.string.pre_event_notification_sound), "content://settings/system/notification_sound");
                notification.sound = Uri.parse(strRingtonePreference);
            }

            // Vibration and insistent repeat are opt-in preferences. Lights are always added
            // below.
            if (prefs.getBoolean(getString(R.string.enable_vibrate), false) )
            {
                notification.defaults |= Notification.DEFAULT_VIBRATE;	 //Use defaults to vibrate
            }

            if (prefs.getBoolean(getString(R.string.enable_insistent), false) )
            {
                notification.flags |= Notification.FLAG_INSISTENT;
            }

            // FLAG_AUTO_CANCEL below removes the notification when the user taps it.
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            //
            // Dismiss the notification once it is selected.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            //
            // Call state stuff
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // The call state is read up front. After posting, it decides whether the sound is also
            // played separately.
            int callState = tm.getCallState();

            //
            // Sent the notification out without regard to # of them that are active.
            if( prefs.getBoolean(getString(R.string.enable_single_notification), false) )
            {
                // In single-notification mode every type uses EVENT_NOTIFICATION_ID, so each new
                // notification replaces the previous one.
                ba.nm.notify( BrewApp.EVENT_NOTIFICATION_ID, notification );
            }

            //
            // Sent with new notification ID
            else
            {
                if( notification_type == 1 )
                {
                    // Identify this event with a unique number
                    int notification_num = BrewApp.EVENT_NOTIFICATION_ID + ba.eventNotificationNumber;
                    // Ids grow within the type's own range: with eventNotificationNumber 2 this
                    // posts at EVENT_NOTIFICATION_ID + 2, and the counter becomes 3.
                    ba.nm.notify( notification_num, notification );

                    // Increase the notification number
                    ba.eventNotificationNumber = notification_num - BrewApp.EVENT_NOTIFICATION_ID + 1;
                }

                else if( notification_type == 2 )
                {
                    // Identify this event with a unique number
                    int notification_num = BrewApp.SESSION_COMPLETE_NOTIFICATION_ID + ba.sessionNotificationNumber;
                    ba.nm.notify( notification_num, notification );

                    // Increase the notification number
                    ba.sessionNotificationNumber = notification_num - BrewApp.SESSION_COMPLETE_NOTIFICATION_ID + 1;
                }

                else if( notification_type == 3 )
                {
                    // Identify this event with a unique number
                    int notification_num = BrewApp.PRE_EVENT_NOTIFICATION_ID + ba.preEventNotificationNumber;
                    ba.nm.notify( notification_num, notification );

                    // Increase the notification number
                    ba.preEventNotificationNumber = notification_num - BrewApp.PRE_EVENT_NOTIFICATION_ID + 1;
                }
            }

            // When a call is active, the same sound URI is also handed to
            // playNotificationMediaFileAsyncTask to play.
            if( callState != TelephonyManager.CALL_STATE_IDLE )
            {
                playNotificationMediaFileAsyncTask pnmfat = new playNotificationMediaFileAsyncTask();
                pnmfat.setContext(this.getApplicationContext());
                // The task gets the application Context, not the activity.
                pnmfat.execute(notification.sound);
            }

        }
        catch( SecurityException e )
        {
            // A SecurityException from any of these platform calls ends the method here. Whatever
            // had already been posted stays.
            Log.e("Security Exception", "There was a Security Exception", e);
        }
    }

    /**
     * Fires on the TimingSvc.SERVICE action and starts counting down from the current remaining
     * time.
     */
    private BroadcastReceiver  actReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Start the countdown at the current point.
            beginCountdown();
        }
    };

    /**
     * Receives the ALARMMANAGER broadcasts scheduled by createCalEvent and turns each one into a
     * notification.
     */
    private BroadcastReceiver almReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String eventName = intent.getStringExtra("alarm_message");
            // A missing type extra is treated as boil complete.
            int alarmType = intent.getIntExtra("alarm_type", ALARM_TYPE_BOIL_COMPLETE);


            switch( alarmType )
            {
                case ALARM_TYPE_BOIL_COMPLETE:
                    // Boil and session completion share notification type 2 and differ only in
                    // text. Event start and end use type 1, and pre-event alerts use type 3.
                    showNotification( 2 , "Brew Timer " + eventName, eventName, "The Boil has ended." );
                    break;

                case ALARM_TYPE_SESSION_COMPLETE:
                    showNotification( 2 , "Brew Timer " + eventName, eventName, "The Session has ended." );
                    break;

                case ALARM_TYPE_EVENT_START:
                    showNotification( 1, "Brew Event Beginning: " + eventName, "Brew Event Beginning", eventName);
                    break;

                case ALARM_TYPE_EVENT_END:
                    showNotification(1, "Brew Event Ending: " + eventName, "Brew Event Ending", eventName);
                    break;

                case ALARM_TYPE_PRE_EVENT:
                    showNotification(3, "Pre-Event Alert: " + eventName, "Pre-Event Alert!", eventName);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives a new boil time in milliseconds. The caller refuses to open the dialog while the
     * timer runs, so no restart is needed.
     */
    private class onBoilReadyListener implements BoilTimeDialog.ReadyListener
    {
        public void ready(long inBoilTime)
        {
            // Let the user edit any event that does not fit in the new boil time.
            for( int i = 0; i < ba.eventList.size(); i++ )
            {
                // A positive difference means the event would start before the new boil begins.
                // Example: origTime 3600000 against a new boil of 3000000 gives 600000.
                long timeDiff = ba.eventList.get(i).origTime - inBoilTime;

                // Lets pop up the warning dialog...
                if( timeDiff > 0 )
                {
                    // An edit dialog opens for each such event, and its result comes back later
                    // through onEventReadyListener. The boil time is committed below without
                    // waiting for it.
                    EventDialog myDialog = new EventDialog( ba.bt, ba.eventList.get(i).eventName,
                            String.valueOf(ba.eventList.get(i).origTime / BrewApp.FROM_MIN_TO_MILLIS ),
                            String.valueOf(ba.eventList.get(i).steepTime / BrewApp.FROM_MIN_TO_MILLIS ),
                            ba.eventList.get(i).eventId,true,true, new onEventReadyListener());

                    myDialog.show();
                }
            }

            //
            // Commit the change to the running variables...
            ba.boilTime = inBoilTime;
            // The remaining time is reset to the full new duration, so any progress on the old
            // countdown is discarded.
            ba.timerDuration = ba.boilTime + ba.maxSteepTime;
            ba.millisUntilFinished = ba.timerDuration;

            ba.timeDisplay.setText(formatTime(inBoilTime));

            // Change the state to single press start.
            ba.startStop.setText(R.string.start);
            // The button returns to Start, because a changed boil time begins a new countdown.
            ba.buttonState = BrewApp.ButtonState.START;

            // Adjust the view...
            updateEvents();
        }
    }

    /**
     * action 1 adds or updates an event and action 2 deletes one. Both compute steepDelta, the
     * change in maxSteepTime, and apply it to the remaining time.
     */
    private class onEventReadyListener implements EventDialog.ReadyListener
    {
        public void ready(int action, String eventName, long eventBoilTime, long eventSteepTime, String eventId)
        {
            // Set by each branch that changes an event, so a running timer rebuilds its alarms
            // with the new times.
            boolean shouldRestartTimer = false;
            long steepDelta = 0;

            switch( action )
            {
                // Add or update an event
                case 1:

                    if (eventId != null)
                    {

                        for (int i = 0; i < ba.eventList.size(); i++)
                        {
                            // Updates find their event by eventId, the UUID given when it was
                            // added or the id loaded from the database.
                            if (ba.eventList.get(i).eventId.equals(eventId) )
                            {
                                ba.eventList.get(i).eventName = eventName;
                                ba.eventList.get(i).eventId = eventId;
                                ba.eventList.get(i).origTime = eventBoilTime;

                                // Do see see that the steep times differ?
                                if( eventSteepTime != ba.eventList.get(i).steepTime )
                                {
                                    // The old value is kept to tell whether this event was the one
                                    // setting maxSteepTime.
                                    long oldSteep = ba.eventList.get(i).steepTime;

                                    ba.eventList.get(i).steepTime = eventSteepTime;

                                    // Recalculate the time until event current time.
                                    if( (ba.boilTime - ba.eventList.get(i).origTime ) > 0 )
                                    {
                                        // currTime is recomputed only when the steep time changes,
                                        // and only for events that start after the boil begins.
                                        ba.eventList.get(i).currTime = ba.boilTime - ba.eventList.get(i).origTime;
                                    }

                                    // Initialize the new max steep time
                                    long newMaxSteepTime = ba.maxSteepTime;

                                    // The new event steep time is larger, us it.
                                    if( eventSteepTime > ba.maxSteepTime )
                                    {
                                        // A longer steep becomes the new maximum directly.
                                        // Example: max 600000 raised to 900000 gives steepDelta
                                        // 300000.
                                        newMaxSteepTime = eventSteepTime;
                                    }

                                    // The old max steep time, the new event time is smaller than the max.
                                    // so we will need to loop and find the new max steep time.
                                    else if( (oldSteep == ba.maxSteepTime) && (eventSteepTime < ba.maxSteepTime) )
                                    {
                                        // The event that set the maximum got shorter, so the whole
                                        // list is rescanned. Example: 600000 cut to 300000 with
                                        // another event at 400000 gives 400000 and steepDelta
                                        // -200000.
                                        newMaxSteepTime = 0;

                                        for( int count = 0; count < ba.eventList.size(); count++ )
                                        {
                                            if( ba.eventList.get(count).steepTime > newMaxSteepTime )
                                            {
                                                newMaxSteepTime = ba.eventList.get(count).steepTime;
                                            }
                                        }
                                    }

                                    // steepDelta is 0 when the maximum did not change, as when a
                                    // non-maximal steep time changes to another non-maximal one.
                                    steepDelta = newMaxSteepTime - ba.maxSteepTime;
                                    ba.maxSteepTime = newMaxSteepTime;
                                    ba.timerDuration = ba.boilTime + ba.maxSteepTime;
                                }

                                shouldRestartTimer = true;
                                break;
                            }
                        }
                    }

                    else
                    {
                        // New events get a random UUID string, which later updates and deletes
                        // match against.
                        String uuid = UUID.randomUUID().toString();

                        List event = new List();
                        event.eventName = eventName;
                        event.eventId = uuid;
                        // Alarm ids are 0 here, while loadProfile gives loaded events random ones.
                        event.startEventAlarmId = 0;
                        event.endEventAlarmId = 0;
                        event.origTime = eventBoilTime;
                        event.steepTime = eventSteepTime;

                        if( (ba.boilTime - event.origTime) > 0 )
                        {
                            event.currTime = ba.boilTime - event.origTime;
                        }

                        // Is this steep time going to change anything?
                        // This function will only run once on new events that
                        // might have a new maximum for the steep time.
                        if( eventSteepTime > ba.maxSteepTime )
                        {
                            // Only a steep time above the current maximum lengthens the session.
                            // Smaller ones leave steepDelta at 0.
                            steepDelta = eventSteepTime - ba.maxSteepTime;
                            ba.maxSteepTime = eventSteepTime;
                            ba.timerDuration = ba.boilTime + ba.maxSteepTime;
                        }

                        shouldRestartTimer = true;
                        // The new event has no row views yet. The updateEvents call at the end of
                        // ready creates them before updateTime uses them.
                        ba.eventList.add(event);
                    }

                    // Reorder the list in case its changed...
                    // Using a comparator, sort the list by boil time, largest first.
                    Collections.sort( ba.eventList, new Comparator<List>()
                    {
                        public int compare(List p1, List p2)
                        {
                            // Larger origTime first, so events that begin earlier in the boil are
                            // listed on top. Equal times keep their relative order, because
                            // Collections.sort is stable.
                            return p1.origTime > p2.origTime ? -1 : (p1.origTime < p2.origTime ? 1 : 0);
                        }
                    }

                    );

                    break;

                // Delete an event
                case 2:
                    for( int i = 0; i < ba.eventList.size(); i++ )
                    {
                        // Deletion also matches by eventId. Only the first match is removed, then
                        // the loop breaks.
                        if( ba.eventList.get(i).eventId.compareTo(eventId) == 0 )
                        {
                            // Deleting max steep time, re-find the new max steep time.
                            if( ba.eventList.get(i).steepTime == ba.maxSteepTime )
                            {
                                // newMaxSteepTime starts at 0, so deleting the only steeping event
                                // drops the steep phase completely.
                                long oldSteep , newMaxSteepTime = 0;

                                oldSteep = ba.eventList.get(i).steepTime;
                                ba.eventList.remove(i);

                                for( int count = 0; count < ba.eventList.size(); count++ )
                                {
                                    if( ba.eventList.get(count).steepTime > newMaxSteepTime )
                                    {
                                        newMaxSteepTime = ba.eventList.get(count).steepTime;
                                    }
                                }

                                // Example: removing the 600000 maximum with 400000 left elsewhere
                                // gives -200000, which shortens the remaining time.
                                steepDelta = newMaxSteepTime - oldSteep;
                                ba.maxSteepTime = newMaxSteepTime;
                                ba.timerDuration = ba.boilTime + ba.maxSteepTime;
                            }

                            else
                            {
                                // This event did not set the maximum, so the duration is unchanged
                                // and steepDelta stays 0.
                                ba.eventList.remove(i);
                            }

                            shouldRestartTimer = true;
                            break;
                        }
                    }

                    break;

                default:
                    break;
            }

            // Do we need to completely restart the timer?
            if( shouldRestartTimer && (ba.timerState == BrewApp.TimerState.RUNNING) )
            {
                // While running, the delta goes through restartTimer, so the remaining time and
                // every alarm are rebuilt together.
                restartTimer(steepDelta);
            }

            // State is paused, stopped, etc. so since the actual timer in the service is not running
            // we can simply update the millisuntil finished without needing to kill all the alarms.
            else if( ba.timerState != BrewApp.TimerState.RUNNING)
            {
                // While not running, no alarms are set, so only the remaining time is moved by the
                // delta.
                ba.millisUntilFinished += steepDelta;
            }

            // Update the overall time.
            updateEvents();
        }
    }

    /**
     * Updates both the on-screen name and the stored copy saveState persists. The save menu action
     * uses the on-screen text as the profile key.
     */
    private class onProfileNameReadyListener implements ProfileNameDialog.ReadyListener
    {
        public void ready( String newProfileName )
        {
            // A null name means nothing was entered, so the current name stays.
            if( newProfileName != null )
            {
                ba.profileName.setText( newProfileName );
                ba.strProfileName = newProfileName;
            }
        }
    }

///////////////////////////////////// Miscellaneous ///////////////////////////////////////////////

    // Kill all of the current alarms
    private void killAlarms( ArrayList<List> list )
    {
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: killAlarms");

        // Cancels the alarms from the last setAlarms call by rebuilding their PendingIntents.
        // Extras play no part in PendingIntent matching, so the bare action Intent finds them.
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(ALARMMANAGER);

        // Start looping at the the inital alarm number through all the new events.
        int i = BrewApp.EVENT_NOTIFICATION_COUNT;
        // createCalEvent used request codes from EVENT_NOTIFICATION_COUNT up to ba.eventCount - 1,
        // so exactly that range is cancelled.
        for ( ; i < ba.eventCount; i++)
        {
            // The same action and request code as at creation, so cancel removes that pending
            // alarm.
            PendingIntent pi = PendingIntent.getBroadcast(this, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);
        }

        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "# of Alarms killed: " + (ba.eventCount - BrewApp.EVENT_NOTIFICATION_COUNT) );
    }

    // Take the list of new events and add the alarm timer to them.
    private void setAlarms( ArrayList<List> list )
    {
        if( ba.isDebug )
            Log.i(getString(R.string.app_name), "In: setAlarms");

        // Incremented only when ba.isDebug is set, and used only for the log line at the end.
        int count = 0;

        // Time remaining on the overall timer.
        long timeLeft;

        boolean steepEventFound = false;
        // Elapsed time since the session began. Every event alarm below is measured from now by
        // subtracting it.
        long overallTimeElapsed = ba.timerDuration - ba.millisUntilFinished;

        // Alarm request codes restart at this base. killAlarms relies on ba.eventCount to find
        // them, so it must run before this reset, as restartTimer and stopTimer ensure.
        ba.eventCount = BrewApp.EVENT_NOTIFICATION_COUNT;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean preEventEnabled = prefs.getBoolean( getString(R.string.enable_pre_event), false );
        // The preference is in seconds. "60" becomes 60 * FROM_SEC_TO_MILLIS of lead time before
        // each alarm.
        long preEventTime = Integer.parseInt(prefs.getString(getString(R.string.pre_event_time), "60").trim()) * BrewApp.FROM_SEC_TO_MILLIS ;

        // Create an alarm for the boil...
        timeLeft = ba.millisUntilFinished - ba.maxSteepTime;
        if( ba.isDebug) Log.i(getString(R.string.app_name), "Boil Alarm Time: " + timeLeft);

        // The boil ends when only the steep phase is left, so its alarm is due at
        // millisUntilFinished - maxSteepTime. No alarm is set once the boil is over.
        if( timeLeft >= 0 )
        {
            createCalEvent( timeLeft, ALARM_TYPE_BOIL_COMPLETE, "Boil Complete" );
            if( ba.isDebug)
                count++;

            // Setup a pre-event alert
            if( preEventEnabled )
            {
                if( ba.isDebug ) Log.i(getString(R.string.app_name), "preEventTime = " + preEventTime);

                // A pre-alert is only set when it would still lie in the future, because it is due
                // at timeLeft - preEventTime.
                if( timeLeft >= preEventTime )
                {
                    createCalEvent( timeLeft - preEventTime, ALARM_TYPE_PRE_EVENT, "The Boil is about to complete." );
                    if( ba.isDebug) count++;
                }
            }
        }

        // Each event can get up to three alarms (start, steep start and steep end), each with an
        // optional pre-alert.
        for(int i = 0; i < list.size(); i++ )
        {
            //
            // ANY EVENT WITH A STEEP TIME
            if( (list.get(i).steepTime > 0) )
            {
                // Any steeping event means the session outlasts the boil, so the session-complete
                // alarm below is needed.
                steepEventFound = true;
            }

            //
            // START THE BOIL ALARM
            if( list.get(i).origTime > 0 )
            {
                //
                // Flag what the alarm will do when its fired.
                int eventType = ALARM_TYPE_EVENT_START;

                // Calculate when this alarm needs to go off
                timeLeft = ba.boilTime - list.get(i).origTime - overallTimeElapsed;
                // Events with origTime > 0 start while the boil runs, at boilTime - origTime after
                // the session starts. Example: boil 3600000, origTime 900000 and 600000 elapsed
                // leave 2100000 ms.
                if( ba.isDebug) Log.i(getString(R.string.app_name), "Alarm Boil Event Start: " + timeLeft);

                 // Haven't passed this event yet, create an alarm
                if(timeLeft >= 0)
                {
                    createCalEvent( timeLeft, eventType, list.get(i).eventName );
                    if( ba.isDebug) count++;

                    //
                    // Setup a pre-event alert
                    if( preEventEnabled )
                    {
                        if( ba.isDebug ) Log.i(getString(R.string.app_name), "preEventTime = " + preEventTime);

                        if( timeLeft >= preEventTime )
                        {
                            createCalEvent( timeLeft - preEventTime, ALARM_TYPE_PRE_EVENT, "Prepare to start: " + list.get(i).eventName );
                            if( ba.isDebug) count++;
                        }
                    }
                }
            }

            //
            // START THE STEEP ALARM
            if( list.get(i).origTime == 0 && (list.get(i).steepTime > 0) )
            {
                //
                // Flag what the alarm will do when its fired.
                int eventType = ALARM_TYPE_EVENT_START;

                // Calculate when this alarm needs to go off
                timeLeft = ( ba.boilTime - overallTimeElapsed ) - 1000;
                // Steep-only events start when the boil ends, and the alarm is set one second
                // earlier. With 3000000 ms of boil left it is due in 2999000.
                if( ba.isDebug) Log.i(getString(R.string.app_name), "Alarm Steep Event Start: " + timeLeft);

                // Haven't passed this event yet, create an alarm
                if(timeLeft >= 0)
                {
                    createCalEvent( timeLeft, eventType, list.get(i).eventName );
                    if( ba.isDebug) count++;

                    //
                    // Setup a pre-event alert
                    if( preEventEnabled )
                    {
                        if( ba.isDebug ) Log.i(getString(R.string.app_name), "preEventTime = " + preEventTime);

                        if( timeLeft >= preEventTime )
                        {
                            createCalEvent( timeLeft - preEventTime, ALARM_TYPE_PRE_EVENT, "Prepare to start: " + list.get(i).eventName );
                            if( ba.isDebug) count++;
                        }
                    }
                }
            }

            //
            // STOP THE STEEP ALARM
            if( list.get(i).steepTime > 0 )
            {
                // A steep end alarm is due at boilTime + steepTime minus elapsed, again one second
                // earlier. This uses a strict > 0, unlike the start alarms.
                int eventType = ALARM_TYPE_EVENT_END;

                //
                // Calculate when this alarm needs to go off:
                // the end of the boil plus the steep time.
                timeLeft = ( ba.boilTime + list.get(i).steepTime ) - overallTimeElapsed - 1000;
                // Example: boil 3600000, steep 600000 and 3700000 elapsed give 499000 ms until the
                // alarm.
                if( ba.isDebug) Log.i(getString(R.string.app_name), "Alarm Event Stop: " + timeLeft);

                // Haven't passed this event yet, create an alarm
                if(timeLeft > 0)
                {
                    // An event with both a boil start and a steep time gets both alarms. An event
                    // with origTime 0 and steepTime 0 gets none.
                    createCalEvent(timeLeft, eventType, list.get(i).eventName);
                    if( ba.isDebug) count++;

                    //
                    // Setup a pre-event alert
                    if( preEventEnabled )
                    {
                        if( ba.isDebug ) Log.i(getString(R.string.app_name), "preEventTime = " + preEventTime);

                        if( timeLeft >= preEventTime )
                        {
                            createCalEvent( timeLeft - preEventTime, ALARM_TYPE_PRE_EVENT, "Prepare for completion of: " + list.get(i).eventName );
                            if( ba.isDebug) count++;
                        }
                    }
                }
            }
        }

        //
        // Create an alarm for the entire completion
        timeLeft = ba.timerDuration - overallTimeElapsed;

        //
        // Only create the session alarm if there is a steep time
        if( steepEventFound )
        {
            // Without any steeping event, the boil-complete alarm already marks the end, so no
            // session alarm is set.
            if(timeLeft > 0)
            {
                createCalEvent(timeLeft,ALARM_TYPE_SESSION_COMPLETE,"Session Complete");
                if( ba.isDebug) count++;

                //
                // Setup a pre-event alert
                if( preEventEnabled )
                {
                    if( ba.isDebug ) Log.i(getString(R.string.app_name), "preEventTime = " + preEventTime);

                    if( timeLeft >= preEventTime )
                    {
                        createCalEvent( timeLeft - preEventTime, ALARM_TYPE_PRE_EVENT, "The Session is about to complete" );
                        if( ba.isDebug) count++;
                    }
                }
            }
        }

        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "# of Alarms set: " + count );
    }

    // Schedule an alarm that broadcasts the ALARMMANAGER intent after the given time.
    private void createCalEvent( long time, int alarmType, String alarmMessage )
    {
        if( ba.isDebug)
            Log.i(getString(R.string.app_name), "In: createCalEvent()");

        // Each call schedules one alarm and takes the next request code from ba.eventCount.
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

        // Create a calendar
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(ALARMMANAGER);

        if( ba.isDebug ) Log.i(getString(R.string.app_name), alarmMessage + " Time: " + time );

        // The due time is now plus the delay on the wall clock. Calendar.add takes an int, so the
        // long delay is narrowed here.
        cal.add( Calendar.MILLISECOND, (int) time );
        intent.putExtra("alarm_message", alarmMessage );
        intent.putExtra("alarm_type", alarmType );
        // Each alarm takes the next request code, so its PendingIntent stays separate from the
        // others. With a shared code, FLAG_UPDATE_CURRENT would overwrite the earlier alarm's
        // extras.
        PendingIntent pi = PendingIntent.getBroadcast( this, ba.eventCount++, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        // Schedule the alarm
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

        // The extras are removed from the local Intent only after the PendingIntent has been
        // created and the alarm set.
        intent.removeExtra("alarm_message");
        intent.removeExtra("alarm_type");

        cal.clear();
    }

    private void debugInfo()
    {
        // These debug toasts show the remaining time in raw milliseconds and the other three
        // values in whole minutes.
        Toast.makeText(this, "MSUntilFinished: " + String.valueOf(ba.millisUntilFinished ) , Toast.LENGTH_LONG).show();
        Toast.makeText(this, "BoilTime: " + String.valueOf(ba.boilTime / BrewApp.FROM_MIN_TO_MILLIS) , Toast.LENGTH_LONG).show();
        Toast.makeText(this, "MaxSteepTime: " + String.valueOf(ba.maxSteepTime / BrewApp.FROM_MIN_TO_MILLIS) , Toast.LENGTH_LONG).show();
        Toast.makeText(this, "TimerDuration: " + String.valueOf(ba.timerDuration / BrewApp.FROM_MIN_TO_MILLIS) , Toast.LENGTH_LONG).show();
    }

    // Format the display timer
    private String formatTime(long millis)
    {
        // Converts milliseconds to "mm : ss". Example: 125 seconds' worth gives 2 minutes and 5
        // seconds, shown as "02 : 05".
        long seconds = millis / BrewApp.FROM_SEC_TO_MILLIS;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        String secondsD = String.valueOf(seconds);
        String minutesD = String.valueOf(minutes);

        // Only values under 10 are padded to two digits. Minutes are not wrapped at 60, so 90
        // minutes shows as "90 : 00".
        if( seconds < 10 )
        {
            secondsD = "0" + seconds;
        }

        if( minutes < 10 )
        {
            minutesD = "0" + minutes;
        }

        // The spaces around the colon are part of the format every display in this class uses.
        return minutesD + " : " + secondsD ;
    }
}
