package com.zalrovan;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Plays a notification's sound with the MediaPlayer in the background. During a call the system
 * holds a notification's own sound back, so showNotification hands the sound to this task too.
 */
public class playNotificationMediaFileAsyncTask extends AsyncTask<Uri, Void, Void>
{
	private Context context;

	/**
	 * Must run before execute(): the player opens the sound through this context.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Uri... sounds)
	{
		// create() sets the data source and prepares the player; it gives null when the sound
		// cannot be opened.
		MediaPlayer player = MediaPlayer.create(context, sounds[0]);
		if (null == player)
		{
			Log.e("MediaPlayer", "The notification sound could not be played: " + sounds[0]);
			return null;
		}

		// The player is released once the sound has played through.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
		return null;
	}
}
