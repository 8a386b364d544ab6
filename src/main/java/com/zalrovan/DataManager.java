/*
 * Keeps brewing profiles and their timed events in a local SQLite database through the nested
 * ZalroVanStorage helper, which creates the Profiles and Events tables the first time the database
 * file is made. A caller constructs DataManager, calls open() to get the shared db handle, uses
 * the insert, query, update and delete methods (each of which goes through that one handle), and
 * finally calls close(). Each event links to a profile by P_Id. The COL_ constants give column
 * positions in the cursors that the two query methods return. createTestProfiles() wipes both
 * tables and reseeds sample data, opening and closing the handle itself.
 */
package com.zalrovan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.UUID;

public class DataManager
{

	private static final String EVENTS_TABLE_NAME = "Events";	
    /**
     * E_Id has no key constraint and is filled with a random UUID string by createTestProfiles.
     * The row's SQLite rowid is separate, and it is what insertEventEntry returns. The foreign key
     * ties each event to a Profiles row by P_Id.
     */
    private static final String EVENTS_TABLE_CREATE =
                "CREATE TABLE " + EVENTS_TABLE_NAME + " (" +
                DataManager.KEY_EVENT_ID + " VARCHAR(255), " +
                DataManager.KEY_EVENT_NAME + " VARCHAR(255) NOT NULL, " +
                DataManager.KEY_BOIL_TIME + " INTEGER, " +
                DataManager.KEY_STEEP_TIME + " INTEGER, " +
                DataManager.KEY_PROFILE_ID + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + DataManager.KEY_PROFILE_ID + ") REFERENCES Profiles(P_Id));";
	
    private static final String PROFILES_TABLE_NAME = "Profiles";
    /**
     * P_Id is INTEGER PRIMARY KEY AUTOINCREMENT, so it is the rowid and insertOrThrow returns it
     * directly. The UNIQUE constraint on ProfileName makes a second insert with an existing name
     * fail.
     */
    private static final String PROFILES_TABLE_CREATE =
                "CREATE TABLE " + PROFILES_TABLE_NAME + " (" +
                DataManager.KEY_PROFILE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DataManager.KEY_PROFILE_NAME + " VARCHAR(255) NOT NULL, " +
                DataManager.KEY_OVERALL_BOIL_TIME + " INTEGER, " +
                "UNIQUE (" + DataManager.KEY_PROFILE_NAME + "));";
                
    private static final String DATABASE_NAME = "zalrovan.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it calls
     * onUpgrade on existing databases, and onUpgrade here runs no statements, so existing tables
     * keep their current shape.
     */
    private static final int DATABASE_VERSION = 1;

    // Variable to hold the database instance
    private SQLiteDatabase db;

    // Context of the application using the database.
    private final Context context;

	private ZalroVanStorage zalroVanStorage;
	
	/**
	 * Supplies the isDebug flag and the app name used as log tag, both here and in
	 * ZalroVanStorage.
	 */
	private BrewApp ba;
	
	/**
	 * Each KEY_ is a column name, and each COL_ is that column's index in the cursor of the
	 * matching query method. For example, COL_STEEP_TIME is 3 because SteepTime is fourth in the
	 * projection of getAllEventEntriesForProfile.
	 */
	public static final String KEY_EVENT_ID = "E_Id";
	public static final int COL_EVENT_ID = 0;
	public static final String KEY_EVENT_NAME = "EventName";
	public static final int COL_EVENT_NAME = 1;
	public static final String KEY_BOIL_TIME = "BoilTime";
	public static final int COL_BOIL_TIME = 2;
	public static final String KEY_STEEP_TIME = "SteepTime";
	public static final int COL_STEEP_TIME = 3;
	public static final String KEY_PROFILE_ID = "P_Id";
	/**
	 * Index of P_Id in the event cursor, unlike COL_PROFILE_ID, which is its index in the profile
	 * cursor.
	 */
	public static final int COL_PK_PROFILE_ID = 4;
	public static final String KEY_PROFILE_NAME = "ProfileName";
	/**
	 * Profile cursor indices 0 to 2 follow the projection order in getAllProfileEntries: P_Id,
	 * ProfileName, OverallBoilTime.
	 */
	public static final int COL_PROFILE_NAME = 1;
	public static final String KEY_OVERALL_BOIL_TIME = "OverallBoilTime";
	public static final int COL_OVERALL_BOIL_TIME = 2;
	public static final int COL_PROFILE_ID = 0;

    /**
     * Only builds the helper; no database file is opened or created until open() runs.
     */
    public DataManager(Context inContext, BrewApp inBa)
    {

        this.context = inContext;
        // The null factory makes the helper use the default cursor factory.
        this.zalroVanStorage = new ZalroVanStorage(this.context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ba = inBa;

    }	
	
  /**
   * Tries a writable handle first and falls back to a read-only one if that throws
   * SQLiteException, for example when storage is full. With the read-only handle, inserts, updates
   * and deletes cannot succeed. If the fallback also throws, the exception leaves this method.
   * Returns this so that construction and opening can be chained.
   */
  public DataManager open() throws SQLiteException
  {
	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: open");	  
	  
    try
    {
      if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "getWritableDatabase().");
      db = zalroVanStorage.getWritableDatabase();
    }
    catch (SQLiteException ex)
    {
    	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "getReadableDatabase().");
      db = zalroVanStorage.getReadableDatabase();
    }
    return this;
  }

    /**
     * Closes the shared handle, so open() must have run first. Every other method needs open()
     * again afterwards.
     */
    public void close()
    {

    	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: close");    	
        db.close();

    }

    /**
     * Row holder for one event, filled in memory before insertEventEntry. Being a non-static inner
     * class, it needs a DataManager instance to be constructed.
     */
    public class Events{
    	private String eventId;
    	private String eventName;
    	private long boilTime;
    	private long steepTime;
    	private long profileId;
    	
    	Events(String inEventId, String inEventName, long inBoilTime, long inSteepTime, long inProfileId){
    		this.eventId = inEventId;
    		this.eventName = inEventName;
    		this.boilTime = inBoilTime;
    		this.steepTime = inSteepTime;
    		this.profileId = inProfileId;
    	}
    }
    
    /**
     * Holds a profile's name and overall boil time for insertProfileEntry and updateProfile. It
     * carries no id, because SQLite assigns P_Id on insert.
     */
    public class Profiles{
    	private String profileName;
    	private long overallBoilTime;
    	
    	Profiles(String inProfileName, long inOverallBoilTime){
    		this.profileName = inProfileName;
    		this.overallBoilTime = inOverallBoilTime;
    	}
    }

    
	/**
	 * Opens zalrovan.db, creating it through onCreate when the file is absent. It is an inner
	 * class so that it can read ba for logging.
	 */
	public class ZalroVanStorage extends SQLiteOpenHelper
	{
		
		
	    ZalroVanStorage(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	    {
	      super(context, name, factory, version);
	    }

	    /**
	     * Called once, when the database file is first made. Both tables are created in one try
	     * block, so if the Events statement throws, the Profiles statement is skipped. The
	     * exception is not rethrown, so open() still returns a handle.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase _db)
	    {

	      try
	      {
		if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "TABLE CREATE.");          		    	  
	        _db.execSQL(EVENTS_TABLE_CREATE);	  
                _db.execSQL(PROFILES_TABLE_CREATE);	      
	      }
	      catch (SQLiteException ex)
	      {
		if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "TABLE CREATE ERROR.");              		    		    	
	      } 
	    }

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
		{
		}

	}

    /**
     * Returns the new P_Id or -1 if the insert throws, for instance for a duplicate ProfileName
     * under the UNIQUE constraint or on a read-only handle. The exception is logged whether or not
     * isDebug is set.
     */
    public long insertProfileEntry(Profiles _profiles)
    {
  	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: insertProfileEntry");    	
        long profileIndex;
        ContentValues newProfileValues = new ContentValues();
        newProfileValues.put(KEY_PROFILE_NAME, _profiles.profileName);
        newProfileValues.put(KEY_OVERALL_BOIL_TIME, _profiles.overallBoilTime);
        try{
        profileIndex = db.insertOrThrow(PROFILES_TABLE_NAME, null, newProfileValues);
        }
        catch(SQLException e)
        {
        	Log.e("SQLException", "There was an exception", e);
         	profileIndex = -1; 
        }

        return profileIndex;
    }

    /**
     * Returns the inserted row's SQLite rowid, not its E_Id, or -1 on any SQLException, such as a
     * null event name under NOT NULL.
     */
    public long insertEventEntry(Events _events)
    {
  	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: insertEventEntry");        	
        long eventIndex;
        ContentValues newEventValues = new ContentValues();
        newEventValues.put(KEY_EVENT_ID, _events.eventId);
        newEventValues.put(KEY_EVENT_NAME, _events.eventName);
        newEventValues.put(KEY_BOIL_TIME, _events.boilTime);
        newEventValues.put(KEY_STEEP_TIME, _events.steepTime);
        newEventValues.put(KEY_PROFILE_ID, _events.profileId);
        try{
        eventIndex = db.insertOrThrow(EVENTS_TABLE_NAME, null, newEventValues);
        }
        catch(SQLException e)
        {
        	Log.e("SQLException", "There was an exception", e);
        	eventIndex = -1;
        }
        
        return eventIndex;
        
    }

    /**
     * Deletes every event carrying the given P_Id and returns true only if at least one row was
     * removed, so a profile with no events gives false. The id is a long, so concatenating it into
     * the WHERE clause yields only a number.
     */
    public boolean removeAllEventsFromProfile(long inProfileId){
    	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: removeAllEventsFromProfile");    	    	
    	return db.delete(EVENTS_TABLE_NAME, KEY_PROFILE_ID + "=" + inProfileId, null) > 0;    	
    }
    
    /**
     * Deletes only the Profiles row; its events stay in Events until removeAllEventsFromProfile is
     * called with the same id. Returns false when no row has that P_Id.
     */
    public boolean removeProfileEntry(long inProfileRow)
    {
  	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: removeProfileEntry");
    	
    	return db.delete(PROFILES_TABLE_NAME, KEY_PROFILE_ID + "=" + inProfileRow, null) > 0;
    }
     
    /**
     * Returns every profile with no ordering, with columns at COL_PROFILE_ID, COL_PROFILE_NAME and
     * COL_OVERALL_BOIL_TIME. The caller owns the cursor and must close it. An empty table yields
     * an empty cursor.
     */
    public Cursor getAllProfileEntries()
    {
  	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: getAllProfileEntries");    	
    	Cursor cursor = db.query(
        PROFILES_TABLE_NAME,
        new String[] { KEY_PROFILE_ID, KEY_PROFILE_NAME, KEY_OVERALL_BOIL_TIME },
        null,
        null,
        null,
        null,
        null);
        
        return cursor;
    }
    
    /**
     * Returns the events whose P_Id equals the given id, in whatever order SQLite yields them,
     * with columns at the COL_EVENT_ indices and COL_PK_PROFILE_ID. The id is an int here, while
     * insertProfileEntry returns ids as long.
     */
    public Cursor getAllEventEntriesForProfile(int inProfileId){
    	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: getAllEventEntriesForProfile");    	    	
    	Cursor cursor = db.query(
                EVENTS_TABLE_NAME,
                new String[] { KEY_EVENT_ID, KEY_EVENT_NAME, KEY_BOIL_TIME, KEY_STEEP_TIME, KEY_PROFILE_ID },
                KEY_PROFILE_ID + "=" + inProfileId,
                null,
                null,
                null,
                null,
                null);	
        
        return cursor;
    }
    
    /**
     * Overwrites both the name and the overall boil time of the row with this P_Id. Returns true
     * when a row matched and false for an unknown id.
     */
    public boolean updateProfile(long inProfileId, Profiles inProfiles)
    {
  	if(ba.isDebug) Log.i(ba.getString(R.string.app_name), "In: updateProfile");    	
        ContentValues newProfileValues = new ContentValues();
        newProfileValues.put(KEY_PROFILE_NAME, inProfiles.profileName);
        newProfileValues.put(KEY_OVERALL_BOIL_TIME, inProfiles.overallBoilTime);
        return db.update(PROFILES_TABLE_NAME, newProfileValues, KEY_PROFILE_ID + "=" + inProfileId, null) > 0;
    }

    /**
     * Reseeds the database with seven sample profiles and their events. It opens the handle itself
     * and closes it at the end, so the caller must call open() again before using any other
     * method. It returns true whatever the individual inserts returned.
     */
    public boolean createTestProfiles(){
        open(); 
        // Events are cleared before Profiles so no event is left pointing at a deleted profile id.
        // Because of AUTOINCREMENT, the new P_Ids continue above any id used before rather than
        // restarting.
        db.delete(EVENTS_TABLE_NAME, null, null);
        db.delete(PROFILES_TABLE_NAME, null, null);  	
    	long nextProfileId;
    	Profiles profiles = new Profiles("Short Boil Only", 120000);
    	// The P_Id returned for each profile is passed to that profile's events. If the profile
    	// insert failed, the value passed on is -1.
    	nextProfileId = insertProfileEntry(profiles);
    	// Each event gets a fresh random UUID string as its E_Id.
    	Events events = new Events(UUID.randomUUID().toString(), "Boil 1", 60000, 0, nextProfileId);
    	insertEventEntry(events);
    	
    	profiles = new Profiles("Oddities Test", 180000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "Boil 1", 120000, 0, nextProfileId);
    	insertEventEntry(events);
    	// Inserted directly, so this name is not cut to BrewApp.MAX_EVENT_NAME_LENGTH the way
    	// EventDialog cuts typed names.
    	events = new Events(UUID.randomUUID().toString(), "Really, really, really, really, really, really, really, really, really, really, really long Event Name", 60000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 2", 60000, 0, nextProfileId);
    	insertEventEntry(events);
    	
    	profiles = new Profiles("Short Boil/Steep", 60000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "Boil 1/Steep 1", 60000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 1", 0, 120000, nextProfileId);
    	insertEventEntry(events);
    	
    	// Ten events with falling boil times; Whirlfloc and Chiller share the same value.
    	profiles = new Profiles("Belgian Stout", 3600000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "1oz. Challenger", 3600000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "8oz. Belgian Candi Sugar", 3000000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "2oz. East Kent Goldings", 2400000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "1oz. Challenger", 1800000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Servo", 1200000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Whirlfloc", 900000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Chiller", 900000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "D1 Candy Syrup", 600000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Orange Peel", 300000, 300000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Spice Pack", 60000, 600000, nextProfileId);
    	insertEventEntry(events);
    	
    	profiles = new Profiles("Short Boil/Long Steep", 60000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "Boil 1/Steep 1", 60000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 1", 0, 120000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 2", 0, 180000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 3", 0, 240000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 4", 0, 300000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 5", 0, 360000, nextProfileId);
    	insertEventEntry(events);
    	
    	profiles = new Profiles("Delay Test", 600000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "Event 1", 600000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 2", 540000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 3", 480000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 4", 420000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 5", 360000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 6", 300000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 7", 240000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 8", 180000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 9", 120000, 0, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Event 10", 60000, 0, nextProfileId);
    	insertEventEntry(events);    	
    	
    	// Twenty events follow: fifteen with both a boil and a steep value, then five steep-only
    	// ones with zero boil time.
    	profiles = new Profiles("Long Profile", 360000);
    	nextProfileId = insertProfileEntry(profiles);
    	events = new Events(UUID.randomUUID().toString(), "Boil 1", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 2", 220000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 3", 320000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 4", 200000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 5", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 6", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 7", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 8", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 9", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 10", 120000, 60000, nextProfileId);
    	insertEventEntry(events);    	
    	events = new Events(UUID.randomUUID().toString(), "Boil 11", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 12", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 13", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Boil 14", 120000, 60000, nextProfileId);
    	insertEventEntry(events);    	
    	events = new Events(UUID.randomUUID().toString(), "Boil 15", 120000, 60000, nextProfileId);
    	insertEventEntry(events);
    	

    	events = new Events(UUID.randomUUID().toString(), "Steep 1", 0, 120000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 2", 0, 180000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 3", 0, 240000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 4", 0, 300000, nextProfileId);
    	insertEventEntry(events);
    	events = new Events(UUID.randomUUID().toString(), "Steep 5", 0, 360000, nextProfileId);
    	insertEventEntry(events);   
    	
    	// Closes the handle opened at the start, leaving db closed for later callers.
    	close();
    	
    	return true;
    }
    
}
