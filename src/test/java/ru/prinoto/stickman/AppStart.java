package ru.prinoto.stickman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part that Android does for the app, and no more. It creates the application, starts
 * the MAIN/LAUNCHER activity of the manifest, runs the services and activities the app starts, until the screen
 * settles, then saves a screenshot under target/screens/ and prints the texts on screen.
 * Run with `mvn -q test -Prun`; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity top = HostLoop.launch();
        File dir = new File("target/screens");
        dir.mkdirs();
        View root = top.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        root.draw(c);
        File shot = new File(dir, top.getClass().getSimpleName() + ".png");
        FileOutputStream fo = new FileOutputStream(shot);
        b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        fo.close();
        System.out.println("On screen: " + top.getClass().getName() + " (screenshot " + shot.getPath() + ")");
        printTexts(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
