/*
 * Tempo editor for the current tab. A seek bar and the decrease, increase and reset buttons all
 * share one TextView, the seek bar and an offset origin. The count and metronome checkboxes are
 * hidden but share one toggle listener.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class TempoActivity extends Activity {
	/**
	 * Starts as the current tab's tempo; the listeners receive this activity.
	 */
	int tempo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	tempo = TabManager.getCurrent().getTempo();
        int tempo0 = TabManager.getCurrent().getDefaultTempo();
        // The range runs from an eighth of the default tempo to double it, and seek-bar progress
        // is tempo minus origin. For example, a default of 120 gives origin 15, extent 240 and max
        // 225, so tempo 100 shows progress 85.
        int origin = tempo0/8;
        int extent = tempo0*2;
        setContentView(Themes.tempo);
        TextView text = (TextView)findViewById(MenuItemRes.tempo_value);
        text.setText(String.valueOf(tempo));
        SeekBar seekBar = (SeekBar) findViewById(MenuItemRes.tempo_seekbar);
        seekBar.setMax(extent-origin);
        seekBar.setProgress(tempo-origin);
        findViewById(MenuItemRes.tempo_decrease).setOnClickListener(new DecreaseTempoListener(this, origin, text, seekBar));
        findViewById(MenuItemRes.tempo_increase).setOnClickListener(new IncreaseTempoListener(this, extent, text, seekBar, origin));
        findViewById(MenuItemRes.tempo_reset).setOnClickListener(new ResetTempoListener(this, text, seekBar, origin));
        seekBar.setOnSeekBarChangeListener(new TempoSeekListener(this, origin, text));
        findViewById(MenuItemRes.tempo_close).setOnClickListener(new CloseTempoListener(this));
        final CheckBox count_cb = (CheckBox)findViewById(MenuItemRes.count_checkbox);
        final CheckBox metro_cb = (CheckBox)findViewById(MenuItemRes.metronome_checkbox);
        // Both checkboxes are hidden here, yet they are still wired to the shared listener below.
        count_cb.setVisibility(View.GONE);
        metro_cb.setVisibility(View.GONE);
        CompoundButton.OnCheckedChangeListener listener = new ToggleCheckListener(this, count_cb, metro_cb);
        count_cb.setOnCheckedChangeListener(listener);
        metro_cb.setOnCheckedChangeListener(listener);
    }

}
