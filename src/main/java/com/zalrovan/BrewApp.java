package com.zalrovan;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	formKey = "", // will not be used
	formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
	mode = ReportingInteractionMode.DIALOG,
	resDialogText = R.string.crash_dialog_text,
	resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
	resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
	resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
	resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to send a report.
	resToastText = R.string.crash_toast_text // optional. displays a Toast message every time a crash occurs, text goes here.
	) 


public class BrewApp extends Application { // Android pre-defined class
	
	public static final int MAX_EVENT_NAME_LENGTH = 100; 	// Maximum event name length.
	public static final int MAX_PROFILE_NAME_LENGTH = 40; 	// Maximum profile name length.
	public static final int WARN_TIME = 300000;				// Warning time 5 minutes in milliseconds.
	public static final int CRIT_TIME = 60000;				// Critical time 1 minute in milliseconds.

	/**
	 * Capped at 10080 minutes, so the largest boil is 10080 × 60000 = 604,800,000 ms, which fits
	 * in an int.
	 */
	public static final int MAX_BOIL_LENGTH = 10080;        // This is 7 days in minutes.
	public static final int FROM_MIN_TO_MILLIS = 60000;		// Conversion from minutes to milliseconds.
	public static final int FROM_SEC_TO_MILLIS = 1000;		// Conversion from seconds to milliseconds.
	/**
	 * In seconds. The preference check accepts 1 through 600 inclusive.
	 */
	public static final int MAX_PRE_EVENT_TIME = 600;		// This number should be less then 600 (10 minutes) and greater then 0.

	public static final int APP_NOTIFICATION_ID = 1;	    // The notification number for the foreground service.
	public static final int PRE_EVENT_NOTIFICATION_ID = 1024;   // The base number in which to start the pre-event notifications.
	public static final int EVENT_NOTIFICATION_ID = 256;    // The base number in which to start the event notifications.
	public static final int EVENT_NOTIFICATION_COUNT = 8675309;    // The number to start with for event counts in alarm IDs
	public static final int SESSION_COMPLETE_NOTIFICATION_ID = 16;     // The notification number for the session complete notification.
	
	public SharedPreferences mPrefs;
	public enum ButtonState { START, PAUSE, RESUME };
	public enum TimerState { RUNNING, PAUSED, STOPPED };
	
	boolean isDebug = false;

	boolean isTimerFinished = false;
	public ArrayList<List> eventList = new ArrayList<List>();
	public String strProfileName;
	
	public boolean buttonEnabled = true;
	public ButtonState buttonState = ButtonState.START ;
	public TimerState timerState = TimerState.PAUSED;
	
	public NotificationManager nm = null;
	public Zalrovan bt = null;
		
	long boilTime;		// Boil time in milliseconds.
	long preAlertLength; // The length of the pre-event alarm in milliseconds.
	long timerDuration;		// Timer duration in milliseconds.
	public long maxSteepTime = 0;
	long millisUntilFinished;	// how much time is remaining in milliseconds 
	
	long buttonFontSize;
	long tableFontSize;

	public int eventNotificationNumber = 0;
	public int preEventNotificationNumber = 0;
	public int sessionNotificationNumber = 0;
	public int eventCount;
	public TextView timeDisplay	= null;
	public TextView profileName	= null;
	public Button startStop = null;
	public Button reset = null;
	public Button addEvent = null;
	public int boilEventAlarmId = 0;  //used to set boil event id in the session event list.
	public int sessionEventAlarmId = 0;  //used to set boil event id in the session event list.
	
	// Service binding and connection items
	public TimingSvc boundService;
    /**
     * Guards doUnbindService, because unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    public boolean isBound;

	private ServiceConnection connection = new ServiceConnection() {		
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can cast
			// its IBinder to a concrete class and directly access it.
			boundService = ((TimingSvc.LocalBinder)service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			boundService = null;
		}
	};

	void doBindService() {
		// Establishes a connection with the service.  We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process.
		bindService(new Intent(BrewApp.this, 
				TimingSvc.class), connection, Context.BIND_AUTO_CREATE);
		// Set without checking bindService's result. boundService stays null until
		// onServiceConnected runs asynchronously.
		isBound = true;
	}
	
	void doUnbindService() {
		if (isBound) {
			// Detach our existing connection.
			unbindService(connection);
			isBound = false;
		}
	}

	public void startSvc() {
		if (isDebug)
		{
			Log.i(getString(R.string.app_name), "Entering startSvc.");
		}

		// The service is started as well as bound, so its lifetime does not end when the binding
		// is released.
		startService(new Intent(BrewApp.this, 
                TimingSvc.class));

		doBindService();
	}
	
	public void stopSvc() {
		if (isDebug)
		{
			Log.i(getString(R.string.app_name), "Entering stopSvc.");
		}

		// Unbinding comes first. A BIND_AUTO_CREATE binding keeps the service alive, and
		// stopService alone would not destroy it.
		doUnbindService();
		stopService(new Intent(BrewApp.this, 
                TimingSvc.class));
	}

	// Entry point
    @Override
    public void onCreate() {
    	// Read directly because this runs before any activity exists.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    	// This sets up ACRA only if the enable_crash_reporting is set.
        if(prefs.getBoolean(getString(R.string.enable_crash_reporting), false)) {
            // Crash reporting stays off unless the preference is true; the default is false.
            ACRA.init(this);
        }
    	
        super.onCreate(); // Call the Android.app.Application.onCreate() method.
		  		
		// Set up the timing variables based on the shared preferences.
		strProfileName = getString(R.string.default_profile_name);
		try { 
			// The stored value is minutes as text, with "60" when unset. The preference screen
			// limits it to 1 through 10080.
			String newBoilTime = prefs.getString(getString(R.string.default_boil_time), "60");
			// Int arithmetic: 60 × 60000 = 3,600,000 ms. It stays in range because the stored
			// value is at most 10080.
			boilTime = (Integer.parseInt(newBoilTime.trim()) * FROM_MIN_TO_MILLIS); 
			maxSteepTime = 0;
			// With no steep time yet, the timer covers only the boil, and the remaining time
			// starts at the full duration.
			timerDuration = boilTime + maxSteepTime;
			millisUntilFinished = timerDuration;
		} catch (ClassCastException e) {
			Log.e("ClassCastException", "There was an exception", e);	
		}

    }
	
    // End point
    @Override
    public void onTerminate() {
    	super.onTerminate();
    }
}
