/*
 * Empty FragmentActivity with no behaviour of its own.
 */
package ru.prinoto.stickman;

import android.support.v4.app.FragmentActivity;

public class SavedChooser2 extends FragmentActivity {
	
}
