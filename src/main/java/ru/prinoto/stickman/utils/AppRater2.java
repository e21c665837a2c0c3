/*
 * Shows a two-step rating dialog once, on the third counted launch, except on KDDI builds.
 * maybeOffer counts launches in a private preferences file and sets a flag after prompting, so
 * later calls return early. show builds the dialog from a layout. The first answer hides the main
 * panel and reveals either a store-link panel or a feedback panel. The confirm button of each
 * panel gets its listener only after that first answer.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

public class AppRater2 {

    private final static String PREF_NAME = "apprater";
    private final static String LAUNCH_COUNT = "launch_count";

    private final static String DONT_ASK = "dontask";
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void maybeOffer(Context ctx) {
        if (BuildType.isKDDI()) {
            return;
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, 0);
        boolean dontAsk = prefs.getBoolean(DONT_ASK, false);
        if (dontAsk) {
            return;
        }

        // The count is incremented and saved before the comparison, so the first call stores 1 and
        // the dialog appears on the third call that gets past the flag check.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAUNCH_COUNT, launchCount);
        editor.apply();

        if (launchCount == LAUNCHES_UNTIL_PROMPT) {
            show(ctx);
            // Reuses the same editor. Once this flag is set, later calls return before the
            // increment, so counting stops along with prompting.
            editor.putBoolean(DONT_ASK, true);
            editor.apply();
        }
    }

    public static void show(final Context ctx) {
        Analytics.event("ui", "app_rater2", "shown");

        final Dialog dialog = new Dialog(ctx);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(ctx);
        View mCauseLayout = li.inflate(R.layout.apprater2, null);
        dialog.setContentView(mCauseLayout);
        final TextView msg = (TextView) mCauseLayout.findViewById(R.id.apprater_msg);

        final LinearLayout lay_main = (LinearLayout) mCauseLayout.findViewById(R.id.apprater_lay_main);
        final LinearLayout lay_fuck = (LinearLayout) mCauseLayout.findViewById(R.id.apprater_lay_fuck);
        final LinearLayout lay_great = (LinearLayout) mCauseLayout.findViewById(R.id.apprater_lay_great);

        Button yes1 = (Button) mCauseLayout.findViewById(R.id.apprater_yes1);
        Button no1 = (Button) mCauseLayout.findViewById(R.id.apprater_no1);
        final Button great_yes = (Button) mCauseLayout.findViewById(R.id.apprater_yes1_yes2);
        Button yes1No2 = (Button) mCauseLayout.findViewById(R.id.apprater_yes1_no2);
        Button no1No2 = (Button) mCauseLayout.findViewById(R.id.apprater_no1_no2);
        final Button fuck_yes = (Button) mCauseLayout.findViewById(R.id.apprater_no1_yes2);

        // One shared listener that only closes the dialog, used for the decline buttons of both
        // steps.
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        no1.setOnClickListener(dismiss);
        yes1No2.setOnClickListener(dismiss);
        no1No2.setOnClickListener(dismiss);

        yes1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the main panel's space in the layout while the next panel is
                // shown in its place.
                lay_main.setVisibility(View.INVISIBLE);
                lay_great.setVisibility(View.VISIBLE);
                msg.setText(R.string.app_rater_to_market);

                // Attached only when this step is reached, so the store button has no action
                // before yes1 is tapped.
                great_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        // Amazon builds open a web product page and others open a market URI. A
                        // failure to start the activity, such as no app handling the URI, is
                        // caught and printed, so the event is still logged and the dialog still
                        // closes.
                        try {
                            Uri uri = null;
                            if (BuildType.isAmazon()) {
                                uri = Uri.parse("https://www.amazon.com/dp/B000000000");
                            } else {
                                uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                            }
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            ctx.startActivity(goToMarket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Analytics.event("ui", "app_rater2",
                                "good");
                        dialog.dismiss();
                    }
                });
            }
        });

        // Replaces the dismiss listener set on no1 above, since a view keeps only its latest click
        // listener. Tapping no1 therefore switches to the feedback panel instead of closing.
        no1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay_main.setVisibility(View.INVISIBLE);
                lay_fuck.setVisibility(View.VISIBLE);
                msg.setText(R.string.app_rater_feedback);

                fuck_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v2) {

                        // SENDTO with a mailto URI limits the chooser to apps that handle email
                        // addresses. The app name is used as the subject.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri
                                .fromParts("mailto", "feedback@example.com", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.appname));
                        ctx.startActivity(Intent.createChooser(emailIntent, ctx
                                .getString(R.string.whattodo)));
                        Analytics.event("ui", "app_rater2",
                                "bad+feedback");
                        dialog.dismiss();
                    }
                });
            }
        });

        // Touches outside do not cancel the dialog, so it closes through its buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
