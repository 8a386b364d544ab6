/*
 * Runs as a foreground service that owns one countdown timer driven by broadcasts. onCreate
 * registers a receiver for the TIMER action, and each such broadcast starts, stops or restarts the
 * timer according to its job extra. onStartCommand posts the ongoing notification and broadcasts
 * SERVICE to announce that the service is running. Clients in the same process can bind and get
 * the instance through LocalBinder, and onDestroy unregisters the receiver and cancels the timer.
 */
package com.zalrovan;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class TimingSvc extends Service
{
	BrewApp m_ba;

    public final static String SERVICE = "com.client.zalrovan.TimingSvc.action.SERVICE";
	CDTimer m_cdt;
	
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Passed as the second CDTimer constructor argument for every timer this service creates.
	 */
	public static final int TIMER_RES = 200;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
 
	public class LocalBinder extends Binder 
	{
		TimingSvc getService()
		{
	            return TimingSvc.this;
	    }
	}	
	
	@Override
	public void onCreate() 
	{
		m_ba = (BrewApp) getApplicationContext();
		IntentFilter intentFilter = new IntentFilter(Zalrovan.TIMER);
		registerReceiver(svcReceiver, intentFilter);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Notification notification = new Notification(R.drawable.ic_stat_notify_zalrovan, "Brew Timer Service Starting...",
		System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		 
		CharSequence contentTitle = "Brew Timer";
		CharSequence contentText = "The Brew Timer Timing Service is running.";
		Intent notificationIntent = new Intent(this, Zalrovan.class);
		// SINGLE_TOP makes tapping the notification reuse the activity when it is already on top
		// instead of stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		notificationIntent, 0);
		 
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		 
		startForeground(BrewApp.APP_NOTIFICATION_ID, notification);

		// Announce that the service is running
		Intent broadcast = new Intent(SERVICE);
		sendBroadcast(broadcast);		
		
		// START_STICKY asks the system to recreate the service after killing it; onStartCommand
		// never reads its intent, so a restart with a null intent still works.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		if(m_ba.isDebug)
		{ 
			Log.i(getString(R.string.app_name), "Service Shuting down.");
		}
		
		stopForeground(true);
		
		// Unregistering before cancelling keeps a late TIMER broadcast from starting a fresh timer
		// after the stop.
		unregisterReceiver(svcReceiver);

		StopCDTimer();
	}
	
	private BroadcastReceiver svcReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if(0 == action.compareTo(Zalrovan.TIMER))
            {
            	// A missing job extra defaults to 1, so a bare TIMER broadcast starts a timer, and
            	// a missing duration defaults to 0.
            	long job = intent.getLongExtra(Zalrovan.TIMER_JOB, 1);
            	if(1 == job)
            	{
            		// Timer to be started
            		StartCDTimer(intent.getLongExtra(Zalrovan.TIMER_DURATION, 0));
            	}
            	else if(2 == job)
            	{
            		// Timer to be stopped!
            		StopCDTimer();
            	}
            	else
            	{
            		// Make sure timer is stopped
            		StopCDTimer();
            		
            		// Timer to be restarted
            		StartCDTimer(intent.getLongExtra(Zalrovan.TIMER_DURATION, 0));
            	}
            }
        }
    };	
    
	public void StartCDTimer(long timerLen)
	{
		if(m_ba.isDebug)
		{ 
			Log.i(getString(R.string.app_name), "StartCDTimer.");
		}
		
		// Cancelling any previous timer first keeps at most one countdown running, so repeated
		// start requests replace rather than stack.
		if(null != m_cdt)
		{
			m_cdt.cancel();
		}
		
		m_cdt = new CDTimer(timerLen, TIMER_RES);
		m_cdt.Setup(m_ba,this);
		m_cdt.start();
	}
	
	public void StopCDTimer()
	{
		if(m_ba.isDebug)
		{ 
			Log.i(getString(R.string.app_name), "StopCDTimer.");
		}		

		if(null != m_cdt)
		{
			// The cancelled timer stays referenced in m_cdt; the next StartCDTimer cancels it
			// again before replacing it.
			m_cdt.cancel();
		}
	}

}
