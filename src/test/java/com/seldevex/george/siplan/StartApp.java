/*
 * Finds the launcher activity from the package manager's launch intent, builds it with Robolectric
 * and prints its class name. It then walks the content view depth first, printing each TextView's
 * text, or its hint in brackets when the text is empty.
 */
package com.seldevex.george.siplan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: opens the manifest's launcher activity and prints
 * what its first screen shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void Start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Class.forName loads the class named in the launch intent, and asSubclass fails at once
		// if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		Print(activity.findViewById(android.R.id.content));
	}

	private static void Print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
