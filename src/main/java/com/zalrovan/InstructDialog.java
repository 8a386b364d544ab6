/*
 * Shows a block of instructions in a dialog whose OK button closes it.
 */
package com.zalrovan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InstructDialog extends Dialog
{

	TextView instructions;
	String instructionsStr;

	public InstructDialog(Context context, String instructions, ReadyListener readyListener)
	{
		super(context);
		this.instructionsStr = instructions;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruct_dialog);
    	Button buttonOK = (Button) findViewById(R.id.OK);      
    	buttonOK.setOnClickListener( new OKListener());
    	
    	instructions = (TextView) findViewById(R.id.InstructText);
    	// Html.fromHtml renders the string's HTML tags as styled text, so callers pass markup
    	// rather than plain text.
    	instructions.setText(Html.fromHtml(instructionsStr));    	
    	
    }

	public interface ReadyListener
	{
		public void ready(String instructions);
	}
    
	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
				dismiss();
		}
	}

}
