package ru.prinoto.stickman.widgets;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Fonts;

/** Lets the user pick a speech bubble font; broadcasts "action_font_selected" with the "font" name. */
public class FontFragment extends DialogFragment {

    private static final String TAG = "FontFragment";

    public static final String ACTION_FONT_SELECTED = "action_font_selected";
    public static final String EXTRA_FONT = "font";

    /** The system font families (no font files are bundled). */
    public static final String[] FONTS = {
            "sans-serif",
            "sans-serif-light",
            "sans-serif-condensed",
            "serif",
            "monospace",
            "casual",
            "cursive"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = getActivity();
        ListView list = new ListView(ctx);
        list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, FONTS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setText(getString(R.string.font_sample) + "  " + FONTS[position]);
                tv.setTypeface(Fonts.getByName(FONTS[position]));
                return tv;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "font selected: " + FONTS[position]);
                Intent i = new Intent(ACTION_FONT_SELECTED);
                i.putExtra(EXTRA_FONT, FONTS[position]);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
                dismiss();
            }
        });
        return list;
    }
}
