/*
 * Shows a form for one event's name, boil time and steep time, and hands the result back through
 * ReadyListener. onCreate fills the fields from the strings given to the constructor and sets up
 * the buttons for add, edit or error mode. On Add/Edit, OKListener parses both times as whole
 * minutes, scales them by BrewApp.FROM_MIN_TO_MILLIS, and checks them against the app's boil time
 * and the name rules. If all checks pass, it calls ready with action 1 and dismisses. Delete calls
 * ready with action 2, and Cancel only dismisses.
 */
package com.zalrovan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EventDialog extends Dialog
{

	EditText etEventBoilTime;
	EditText etEventSteepTime;
	EditText etEventName;
	TextView tvEventBoilTimeDesc;
	private String eventName;
	private String eventBoilTime;
	private String eventSteepTime;
	private String eventId;
	/**
	 * isError has an effect only when isEdit is also set; see onCreate.
	 */
	private boolean isEdit;
	private boolean isError;
	private Zalrovan localBt;
	private ReadyListener readyListener;
		

	/**
	 * The context must be a Zalrovan activity, or the cast throws ClassCastException.
	 */
	public EventDialog(Context context, String eventName, String eventBoilTime, String eventSteepTime, String eventId, boolean isEdit, boolean isError, ReadyListener readyListener)
	{
		super(context);
		this.eventName = eventName;
		this.eventBoilTime = eventBoilTime;
		this.eventSteepTime = eventSteepTime;
		this.eventId = eventId;
		this.isEdit = isEdit;
		this.isError = isError;
		this.readyListener = readyListener;
		// Kept to serve as the Toast context and to reach ba.boilTime during validation.
		this.localBt = (Zalrovan) context;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_dialog);
    	Button buttonAddEdit = (Button) findViewById(R.id.AddEdit);      
    	Button buttonCancel = (Button) findViewById(R.id.Cancel);
    	Button buttonDelete = (Button) findViewById(R.id.Delete);
    	buttonAddEdit.setOnClickListener( new OKListener());
    	buttonCancel.setOnClickListener( new OKListener());
    	buttonDelete.setOnClickListener( new OKListener());
    	
    	tvEventBoilTimeDesc = (TextView) findViewById(R.id.EventBoilLengthDesc);
    	
    	buttonCancel.setVisibility(View.VISIBLE);
    	
    	// Edit mode adds the Delete button. With isError as well, the boil description turns red
    	// and Cancel is hidden, leaving Edit and Delete as the buttons that close the dialog.
    	if(isEdit){
    		buttonAddEdit.setText("Edit");
    		buttonDelete.setVisibility(View.VISIBLE);
    		
    		if(isError){
    			tvEventBoilTimeDesc.setTextColor(Color.RED);
    			tvEventBoilTimeDesc.setText(R.string.InvalidBoilLength);
    			buttonCancel.setVisibility(View.GONE);
    		}else{
    			tvEventBoilTimeDesc.setTextColor(Color.WHITE);
    			tvEventBoilTimeDesc.setText(R.string.ValidBoilLength);
    		}
    			
    	}else{
    		buttonAddEdit.setText("Add");
    		buttonDelete.setVisibility(View.GONE);
    		tvEventBoilTimeDesc.setTextColor(Color.WHITE);
    		tvEventBoilTimeDesc.setText(R.string.ValidBoilLength);
    	}
    		
    	etEventName = (EditText) findViewById(R.id.EventDesc);
    	etEventName.setText(eventName);
    	etEventBoilTime = (EditText) findViewById(R.id.EventBoilLength);
    	etEventBoilTime.setText(eventBoilTime);
    	etEventSteepTime = (EditText) findViewById(R.id.EventSteepLength);
    	etEventSteepTime.setText(eventSteepTime);
    }

	public interface ReadyListener
	{
		public void ready(int action, String eventName, long eventBoilTime, long eventSteepTime, String eventId);
	}
    
	/**
	 * One instance is attached to each button, and onClick branches on the view id.
	 */
	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			int k;
			long locEventBoilTime = 0;
			long locEventSteepTime = 0;			
			String currEventName = null;
			if (v.getId() == R.id.AddEdit) {
				
				try{
					// A blank field shows a toast and returns early, leaving the dialog open. The
					// boil field is checked and parsed before the steep field is looked at.
					if(etEventBoilTime.getText().length() == 0){
						Toast.makeText(localBt, "The boil time can not be blank.", Toast.LENGTH_LONG).show();
						return;
					}
					// Input is read as whole minutes. Text that is not an int, such as 1.5 or a
					// number beyond int range, throws NumberFormatException, which the catch below
					// only logs while the dialog stays open. A leading minus parses and is
					// rejected by the checks further down.
					k = Integer.parseInt(String.valueOf(etEventBoilTime.getText()).trim());
					// Casting before the multiply makes the product a long, so large minute counts
					// do not overflow int; for example, k = 90 yields 90 times FROM_MIN_TO_MILLIS
					// as a long.
					locEventBoilTime = k * (long) BrewApp.FROM_MIN_TO_MILLIS;
					if(etEventSteepTime.getText().length() == 0){
						Toast.makeText(localBt, "The steeping time can not be blank.", Toast.LENGTH_LONG).show();
						return;
					}
					k = Integer.parseInt(String.valueOf(etEventSteepTime.getText()).trim());
					locEventSteepTime = k * (long) BrewApp.FROM_MIN_TO_MILLIS;
				}catch(NumberFormatException e)
				{
					Log.e("NumberFormatException", "There was an exception", e);
			    	return;					
				}
				
				// The checks run in this order and stop at the first failure: above the app's boil
				// time, negative boil, negative steep, then both zero. One of the two times may be
				// zero, but not both.
				if(locEventBoilTime > localBt.ba.boilTime){
					Toast.makeText(localBt, "The event time cannot be longer then the boil time.", Toast.LENGTH_LONG).show();
					return;
				}else if(locEventBoilTime < 0){
					Toast.makeText(localBt, "The event time cannot be less then 0.", Toast.LENGTH_LONG).show();
					return;				
				}else if(locEventSteepTime < 0){
					Toast.makeText(localBt, "The steeping time cannot be less then 0.", Toast.LENGTH_LONG).show();
					return;				
				}else if(locEventBoilTime == 0 && locEventSteepTime == 0){
					Toast.makeText(localBt, "The event and steeping time can not be 0.", Toast.LENGTH_LONG).show();
					return;					
				}else{
					currEventName = String.valueOf(etEventName.getText());
					if(currEventName.length() == 0){
						Toast.makeText(localBt, "The event name can not be blank.", Toast.LENGTH_LONG).show();
						return;						
					}else{
						// Longer names are cut silently to their first MAX_EVENT_NAME_LENGTH
						// characters.
						if(currEventName.length() > BrewApp.MAX_EVENT_NAME_LENGTH)
							currEventName = currEventName.substring(0, BrewApp.MAX_EVENT_NAME_LENGTH);
						// Action 1 means add or edit. eventId is passed back unchanged, so the
						// caller can tell which event was edited.
						readyListener.ready(1, currEventName, locEventBoilTime, locEventSteepTime, eventId);
						dismiss();
					}
				}
			} else if (v.getId() == R.id.Cancel) {
				dismiss();
			} else if (v.getId() == R.id.Delete) {
				// Action 2 means delete. In this branch the name is still null and both times are
				// 0, so only eventId carries meaning.
				readyListener.ready(2, currEventName, locEventBoilTime, locEventSteepTime, eventId);
				dismiss();
			}
		}
	}

}
