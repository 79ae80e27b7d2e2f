/*
 * Checks that the package's launch intent opens LoginActivity, and that a login stores the server
 * address and a Base64 "account:password" token in the GlobalConfig application before BoxActivity
 * is started.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void LauncherOpensLoginAndLoginStoresServerAndTokenThenOpensBoxList() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.seldevex.george.siplan");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		((EditText) activity.findViewById(R.id.srv_uri)).setText("http://127.0.0.30");
		((EditText) activity.findViewById(R.id.account)).setText("admin");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		// Login is called directly with a null view, as the button's click handler would be.
		activity.Login(null);

		GlobalConfig config = (GlobalConfig) activity.getApplication();
		assertEquals("http://127.0.0.30", config.GetGlobalVariable("SRV_URI"));
		// Decoding the stored token must give the account and password joined by one colon.
		assertEquals("admin:secret", new String(Base64.decode(config.GetGlobalVariable("LOGIN_TOKEN"), Base64.NO_WRAP)));
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity also removes the intent from the shadow's queue.
		assertEquals(BoxActivity.class.getName(), next.getComponent().getClassName());
	}
}
