/*
 * Shows the current tab's tracks in a single-choice list, with the tab info rendered as HTML.
 * bindTrackView marks the chosen row. It closes the screen if the player is already on that track;
 * otherwise it shows a progress dialog while a SwitchTrackTask runs.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.belrebex.util.DialogFactory;

public class TrackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Themes.track);
        ListView trackList = (ListView)findViewById(MenuItemRes.track_list);
        trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        trackList.setAdapter(new TrackListAdapter(this, TabManager.getCurrent()));
        ((TextView)findViewById(MenuItemRes.track_info)).setText(Html.fromHtml(TabManager.getCurrent().getInfo().toString()));
    }

    protected final void bindTrackView(final View view, final int position) {
        ((RadioButton)view.findViewById(MenuItemRes.track_radio)).setChecked(true);
        view.setBackgroundResource(SuggestionIconRes.track_selected_background);
        int padding = getResources().getDimensionPixelSize(Dimens.trackPadding);
        view.setPadding(padding, padding, padding, padding);
        // The track entry at this position is unboxed to an int and compared with the player's
        // current track. Equal values mean no switch is needed.
        int midiShift = (Integer) (TabManager.getCurrent().getTracks().get(position));
        Player player = Player.getInstance();
        if (player.getTrack() == midiShift) {
            finish();
        } else {
            Dialog dialog = DialogFactory.createProgressDialog(this);
            dialog.show();
            new SwitchTrackTask(this, player, midiShift, dialog).execute();
        }
    }

}
