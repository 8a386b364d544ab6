/*
 * Holds one event's identifier, two alarm ids, name and three long time values, alongside
 * TextViews that display them, and persists itself through Java externalization. Only the non-view
 * fields are written, and readExternal must read them back in exactly the order writeExternal
 * writes them.
 */
package com.zalrovan;

import android.widget.TextView;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class List implements Externalizable 
{
	private static final long serialVersionUID = 1L;

	public String eventId;
	public int startEventAlarmId;
	public int endEventAlarmId;
	public String eventName;	
	/**
	 * The TextView fields are never written, so after readExternal they stay null until
	 * reassigned.
	 */
	public TextView uiEventName;
	public long origTime;
	public TextView uiOrigTime;
	public long currTime;
	public TextView uiCurrTime;
	public long steepTime;
	public TextView uiSteepTime;
	
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		out.writeObject(eventId);
		out.writeInt(startEventAlarmId);
		out.writeInt(endEventAlarmId);
		out.writeObject(eventName);
		out.writeLong(origTime);
		out.writeLong(currTime);
		out.writeLong(steepTime);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		eventId = (String)in.readObject();
		startEventAlarmId = in.readInt();
		endEventAlarmId = in.readInt();
		eventName = (String)in.readObject();
		origTime = in.readLong();
		currTime = in.readLong();
		steepTime = in.readLong();
	}
}
