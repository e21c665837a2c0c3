/*
 * Shows a tutorial page stored as a zip in the assets. The zip under help/ named by the TUT_EXTRA
 * string is copied to the StickmanApp.EXTERNAL_UTIL folder and unpacked into a folder of the same
 * name. The <name>.html page inside that folder is then opened in a full-screen WebView.
 */
package ru.prinoto.stickman.help;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;

import ru.prinoto.stickman.StickmanApp;

public class HtmlTutorial extends Activity {

	public static final String TUT_EXTRA = "tut_extra";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		
		String tut = getIntent().getStringExtra(TUT_EXTRA);
		WebView wv = new WebView(this);
		wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		setContentView(wv);
		try {
			// Example: tut "intro" copies help/intro.zip, unpacks it into intro/ and loads
			// intro/intro.html. A missing extra turns into the name "null" through string
			// concatenation. Any exception is only printed, so the WebView stays blank.
			File src = new File(StickmanApp.EXTERNAL_UTIL, tut + ".zip");
			IOUtils.copyFromAssets(getAssets(), "help/" + tut + ".zip", src.getAbsolutePath());
			File dst = new File(StickmanApp.EXTERNAL_UTIL, tut);
			dst.mkdirs();
			ZipUtils.unpackAll(src.getAbsolutePath(), dst.getAbsolutePath());
			
			
			wv.loadUrl(Uri.fromFile(new File(dst, tut + ".html")).toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
}
