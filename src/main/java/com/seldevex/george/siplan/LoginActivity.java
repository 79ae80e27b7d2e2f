/*
 * Collects the server address and the account and password. It stores the address and a Base64
 * "account:password" token in the application-wide GlobalConfig, then starts BoxActivity, which
 * reads both values from there.
 */
package com.seldevex.george.siplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

/**
 * The start: asks for the server address, account and password, keeps them in GlobalConfig for
 * BoxActivity and opens it.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	/**
	 * The fields are taken as typed, with no checks, and the View argument is unused.
	 */
	public void Login(View view) {
		String strURI = ((EditText) findViewById(R.id.srv_uri)).getText().toString();
		String strAccount = ((EditText) findViewById(R.id.account)).getText().toString();
		String strPassword = ((EditText) findViewById(R.id.password)).getText().toString();
		String strLogin = strAccount + ":" + strPassword;

		GlobalConfig mGConfig = (GlobalConfig) getApplication();
		mGConfig.PutGlobalVariable("SRV_URI", strURI);
		// NO_WRAP keeps the token on one line with no trailing newline, the same form
		// BoxActivityTest builds with encodeToString.
		mGConfig.PutGlobalVariable("LOGIN_TOKEN", new String(Base64.encode(strLogin.getBytes(), Base64.NO_WRAP)));

		startActivity(new Intent(this, BoxActivity.class));
	}
}
