package com.rensabex.jonub;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the app's name and what it does.
 */
public class JniActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jni);
	}
}
