/*
 * Prints instead of asserting: it starts the stub server, builds MainActivity and drains the main
 * looper. It then prints the action bar title, every text view in the content and menu frames with
 * any hint, and the class of any started activity. Run with the Maven command above, it shows in
 * readable form what the first screen holds.
 */
package com.syvavex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: starts the stub server, creates MainActivity as a
 * device would and prints what the first screen shows.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		StubServer.start();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Idling the main looper runs posted work before anything is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		System.out.println("Product search screen:");
		print(activity.findViewById(R.id.content_frame), "  ");
		System.out.println("Side menu:");
		print(activity.findViewById(R.id.menu_frame), "  ");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Prints "nothing" when no plain activity start was recorded.
		System.out.println("Started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
	}

	/**
	 * Depth first; buttons and edit texts print too, being TextViews, while views that are neither
	 * text nor groups print nothing, and the indent never grows with depth.
	 */
	private static void print(View view, String indent) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
					+ (text.getHint() == null ? "" : " (hint: " + text.getHint() + ")"));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
