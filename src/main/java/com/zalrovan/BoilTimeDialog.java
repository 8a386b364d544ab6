/*
 * Prompts for a boil length in minutes, prefilled with the value given to the constructor, and
 * checks that it lies between 1 and MAX_BOIL_LENGTH. A valid entry is passed to the ReadyListener
 * in milliseconds and the dialog closes. An invalid entry shows a toast and leaves the dialog open
 * for another try.
 */
package com.zalrovan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class BoilTimeDialog extends Dialog  {

	long m_boilTime;
	EditText boilTime;
	
    // This is a ready listener
    private ReadyListener readyListener;
	private Zalrovan localBt;
	
    /**
     * The context must be a Zalrovan activity, or the cast below throws ClassCastException; the
     * toasts use it as their context.
     */
    public BoilTimeDialog(Context context, long in_BoilTime, ReadyListener readyListener) {
        super(context);
        this.readyListener = readyListener;
        m_boilTime = in_BoilTime;
        localBt = (Zalrovan) context;   
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the dialog view with the layout.
		setContentView(R.layout.boil_time_dialog);
		
		Button buttonOK = (Button) findViewById(R.id.OK);
		Button buttonCancel = (Button) findViewById(R.id.Cancel);
		
		buttonOK.setOnClickListener(new OKListener());
		// Cancel shares this listener; because its id is not R.id.OK it skips parsing and only
		// dismisses, so ready is never called.
		buttonCancel.setOnClickListener(new OKListener());
		
		boilTime = (EditText) findViewById(R.id.BoilTime);
        boilTime.setText(String.valueOf(m_boilTime));
        // Selecting the prefilled number lets typing replace it outright.
        boilTime.selectAll();
	}

	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			if (v.getId() == R.id.OK) {
				long tmpBoilLength = 0;
				
				try{
					tmpBoilLength = Integer.parseInt(String.valueOf(boilTime.getText()).trim());
				}
				catch(NumberFormatException e) {
					Log.e("NumberFormatException", "There was an exception", e);
					Toast.makeText(localBt, "There was an exception " + e, Toast.LENGTH_LONG).show();				
				}

				if (tmpBoilLength > BrewApp.MAX_BOIL_LENGTH){						
					Toast.makeText(localBt, "The Boil length can not be longer then 7 days.", Toast.LENGTH_LONG).show();
					return;
				} 
				if (tmpBoilLength <= 0) {
					Toast.makeText(localBt, "The Boil length can not be 0 or less.", Toast.LENGTH_LONG).show();
					return;
				}

				// Converts minutes to milliseconds, e.g. 90 entered gives 90 * 60000 = 5,400,000.
				BoilTimeDialog.this.readyListener.ready(tmpBoilLength * BrewApp.FROM_MIN_TO_MILLIS);
			}

			// Reached by Cancel, or by OK only after a value passed both checks, since failures
			// return earlier.
			BoilTimeDialog.this.dismiss();
		}
	}

	/**
	 * Callback that receives the chosen boil time in milliseconds.
	 */
	public interface ReadyListener {
		public void ready(long inBoilTime);
	}
}
