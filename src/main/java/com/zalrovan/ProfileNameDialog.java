/*
 * Shows a dialog whose text field is prefilled with the current profile name and hands the edited
 * name back through ReadyListener. onCreate inflates the layout and attaches an OKListener to both
 * buttons, and the listener decides by view id whether to validate and report the name. The
 * constructor's context doubles as the activity used for toasts.
 */
package com.zalrovan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ProfileNameDialog extends Dialog 
{
	 EditText profileName;
	 private ReadyListener readyListener;
	 String profileStr;
	 private Zalrovan localBt;

	 public ProfileNameDialog(Context context, String profileName, ReadyListener readyListener) 
	 {
		 super(context);
		 this.readyListener = readyListener;
		 this.profileStr = profileName;
		 // The context must be a Zalrovan activity, or this cast throws ClassCastException.
		 this.localBt = (Zalrovan) context;
	 }

	 public interface ReadyListener 
	 {
		 public void ready(String newProfileName);	  
	 }

	 private class OKListener implements android.view.View.OnClickListener 
	 {
		 public void onClick(View v) 
		 {
			 // Both OK and Cancel run this listener; only the OK id reaches validation and
			 // ready(), while Cancel falls through to dismiss without reporting anything.
			 profileStr = String.valueOf(profileName.getText());
			 if (v.getId() == R.id.OK)
			 {
				 if(profileStr.length() > BrewApp.MAX_PROFILE_NAME_LENGTH)
				 {
					Toast.makeText(localBt, "The profile can only be 40 characters long.  Profile name truncated.", Toast.LENGTH_LONG).show();
					// Longer names are cut to the first MAX_PROFILE_NAME_LENGTH characters and
					// still accepted rather than rejected.
					profileStr = profileStr.substring(0, BrewApp.MAX_PROFILE_NAME_LENGTH);
					readyListener.ready(profileStr);
				 }
				 else
				 {
					 if(profileStr.length() == 0)
					 {
						Toast.makeText(localBt, "The profile name can not be blank.", Toast.LENGTH_LONG).show();
						// Keep the dialog open so a name can be entered
						return;
					 }
					 else
					 {
						 readyListener.ready(profileStr);
					 }
				 }
			 }
			 dismiss();
		 }
	 }

	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.profile_name_dialog);
		 Button buttonOK = (Button) findViewById(R.id.OK);
		 Button buttonCancel = (Button) findViewById(R.id.Cancel);
		 buttonOK.setOnClickListener(new OKListener());
		 buttonCancel.setOnClickListener(new OKListener());
    
		 profileName = (EditText) findViewById(R.id.ProfileName);
		 // Selecting all the prefilled text lets typing replace the old name outright.
		 profileName.setText(profileStr);
		 profileName.selectAll();
	 }

}
