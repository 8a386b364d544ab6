package com.zalrovan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name, its version as the manifest gives it, and the
 * copyright.
 */
public class AboutDialogBuilder
{
	public static AlertDialog create(Context context) throws PackageManager.NameNotFoundException
	{
		// The version name comes from the manifest; this lookup is what throws.
		String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		String message = context.getString(R.string.about) + "\n\n"
				+ context.getString(R.string.app_version, versionName) + "\n\n"
				+ context.getString(R.string.copyright);

		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
