/*
 * Panel of tutorial buttons inflated from the tutorials layout, which showDialog places inside an
 * AlertDialog. Two of the buttons open HtmlTutorial with a tut_extra page name chosen by the
 * device language, and the third button is hidden.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lansatro.animation2.R;

import java.util.Locale;

import ru.prinoto.stickman.help.HtmlTutorial;

public class Tutorials extends FrameLayout {

	public Tutorials(Context context) {
		super(context);
		init(context);
	}
	
	public Tutorials(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.tutorials, this);
		// Read once when the panel is built. Only Russian picks the ru pages, and every other
		// language gets the English ones.
		final String lang = Locale.getDefault().getLanguage().toLowerCase();
		findViewById(R.id.do_watch_tut_1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent html = new Intent(context, HtmlTutorial.class);
				// The page name travels under the "tut_extra" key, so HtmlTutorial must read that
				// same key.
				html.putExtra("tut_extra", "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
				context.startActivity(html);				
			}
		});
		findViewById(R.id.do_watch_tut_2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent html = new Intent(context, HtmlTutorial.class);
				html.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
				context.startActivity(html);				
			}
		});

        ((Button) findViewById(R.id.do_watch_tut_0)).setVisibility(GONE);
		
	}
	
	/**
	 * Builds a new panel on each call, so each dialog gets its own buttons and listeners bound to
	 * activity.
	 */
	public static void showDialog(Activity activity) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		Tutorials tuts = new Tutorials(activity);
		b.setTitle(R.string.tutorials);
		b.setView(tuts);
		b.create().show();
	}

}
