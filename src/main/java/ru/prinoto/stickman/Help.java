/*
 * Shows a bare WebView as the whole screen, with nothing loaded into it here.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.webkit.WebView;

import roboguice.activity.RoboActivity;

public class Help extends RoboActivity {

	private WebView mView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = new WebView(this);
		setContentView(mView);
	}

	
}
