/*
 * Launches the main activity with Robolectric alone, prints every visible text on the screen and
 * saves a drawing of it, then checks what a first start shows: the placeholder profile name, a
 * 60-minute boil, the three buttons and the events table's four column titles. NATIVE graphics
 * mode is what lets drawing fill the bitmap with real pixels.
 */
package com.zalrovan;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1, and the app's start: Android starts BrewApp and the launcher activity. Prints the main
 * screen's texts and writes its picture to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	@Test
	public void launchShowsTheMainScreen() throws Exception
	{
		Zalrovan activity = Robolectric.buildActivity(Zalrovan.class).setup().get();
		View root = activity.getWindow().getDecorView();

		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Main screen:" + texts);

		// The bitmap takes the decor view's laid-out size; the target directory must already
		// exist, or FileOutputStream throws.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"));
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		assertEquals("Profile Name", text(activity, R.id.profile_name));
		assertEquals("60 : 00", text(activity, R.id.timer));
		assertEquals("Start", text(activity, R.id.start_stop));
		assertEquals("Reset", text(activity, R.id.reset));
		assertEquals("Add Event", text(activity, R.id.add_event));
		TableRow header = (TableRow) ((TableLayout) activity.findViewById(R.id.event_table)).getChildAt(0);
		String[] titles = { "Event", "MTB", "MTS", "MTE" };
		for (int i = 0; i < titles.length; i++)
		{
			// trim drops any spaces around each title before comparing.
			assertEquals(titles[i], ((TextView) header.getChildAt(i)).getText().toString().trim());
		}
	}

	private static String text(Zalrovan activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the tree depth first, parent before children; buttons are TextViews too, and a hidden
	 * group's children are still visited and judged by their own visibility.
	 */
	private static void collectTexts(View view, StringBuilder texts)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
		{
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
