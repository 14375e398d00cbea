/*
 * Styles Switch and SeekBar widgets with app drawables. The settings and training switches share a
 * thumb and differ only in their track. setSwitch applies the pair and, for a switch that is off,
 * toggles its checked state on and back.
 */
package com.fendadex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.bookoo.mantis.lasertrainer.R;

public class SwitchHelper {
    private static final String TAG = "LA_SwitchHelper";
    public static void setSettingsSwitch(Context context, Switch sw) {
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.switch_thumb);
        Drawable track = ContextCompat.getDrawable(context, R.drawable.settings_switch_states);
        setSwitch(thumb, track, sw);
    }
    public static void setTrainingSwitch(Context context, Switch sw) {
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.switch_thumb);
        Drawable track = ContextCompat.getDrawable(context, R.drawable.train_switch_states);
        setSwitch(thumb, track, sw);
    }

    private static void setSwitch(Drawable thumb, Drawable track, Switch sw) {
        boolean on = sw.isChecked();
        sw.setThumbDrawable(thumb);
        sw.setTrackDrawable(track);
        // setChecked notifies an attached OnCheckedChangeListener on each change, so a listener
        // set before this call sees two changes when the switch is off.
        if (!on) {
            // toggle back and forth to refresh the drawable state
            sw.setChecked(!sw.isChecked());
            sw.setChecked(on);
        }
    }

    public static void setSeekBar(Context context, SeekBar seekBar) {
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.seekbar_thumb);
        Drawable track = ContextCompat.getDrawable(context, R.drawable.seekbar_track);
        seekBar.setThumb(thumb);
        seekBar.setProgressDrawable(track);
    }
}
