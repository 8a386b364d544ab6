/*
 * Its callbacks write into the shared BrewApp and call the Zalrovan activity's updateTime, so the
 * activity can redraw from that state.
 */
package com.zalrovan;

import android.os.CountDownTimer;
import android.util.Log;

// Countdown timer that stores the remaining time in the app and refreshes the display.
public class CDTimer extends CountDownTimer{
	
	 BrewApp m_ba; 
	 TimingSvc m_ts;
	 
	 public CDTimer(long millisInFuture, long countDownInterval) {
	    	  super(millisInFuture, countDownInterval);
	 }
	  
	 /**
	  * Must run before start(), because onTick and onFinish dereference m_ba and m_ba.bt with no
	  * null checks.
	  */
	 public void Setup(BrewApp inBa, TimingSvc inTs){
		  if (inBa.isDebug)
		  {
			  Log.i(inBa.getString(R.string.app_name), "CDTimer Setup.");
		  }

	      m_ba = inBa;
	      m_ts = inTs;
	 }

	 public void onFinish(){
		 if (m_ba.isDebug)
		 {
		 Log.i(m_ba.getString(R.string.app_name), "CDTimer Finished.");
		 }
		
		 // millisUntilFinished is not set here, so it keeps the value from the last tick.
		 m_ba.isTimerFinished = true;
		 m_ba.bt.updateTime();
	  }
	  
	 public void onTick(long millisUntilFinished){
		m_ba.millisUntilFinished = millisUntilFinished;
		m_ba.bt.updateTime();
	 }
}
