/*
 * Tuning screen. A guitar view without fingerboard fills the activity, and touching a string marks
 * it as played, toasts the pitch held for it in the skin's note table along with its octave, and
 * replays it on a timer thread. The note repeats every two seconds until another string is touched
 * or the activity pauses.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import fr.belrebex.lib.AndroidUtils;

public class TuneActivity extends Activity implements GuitarView.OnPlayListener
{
    private GuitarView guitarView;
    private Toast toast;
    private Timer timer = new Timer();

    private class StringPlayTask extends TimerTask
    {
        private int stringIndex;

        public StringPlayTask (int index)
        {
            stringIndex = index;
        }

        public void run ()
        {
            GuitarSkin.getInstance().playNote(stringIndex, 0);
        }
    }

    @Override
    public boolean onPlay (GuitarView guitarView, GuitarView.StringFret stringFret)
    {
        // Clears every string first, so only the touched one shows as played.
        for (int i = 0; i < GuitarSkin.getInstance().getNoteTable().length; i++)
            this.guitarView.setStringPlayed(i, false);

        this.guitarView.setStringPlayed(stringFret.string, true);

        Pitch pitch = Pitch.fromMidi(GuitarSkin.getInstance().getNoteTable()[stringFret.string]);
        // Note names use syllables only when the stored note-name preference equals the syllables
        // resource text.
        final boolean useSyllables =
            PreferenceStore.getResourceText(StringIds.noteNamesSyllables).equals(
                PreferenceStore.getString(StringIds.prefNoteNames));
        toast.setText(pitch + " " + pitch.getOctaveNamed(useSyllables));
        toast.show();
        // A cancelled Timer cannot schedule new tasks, so a new one replaces it; the task plays at
        // once and then every 2000 ms.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new StringPlayTask(stringFret.string), 0, 2000);

        return true;
    }

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        guitarView = new GuitarView(this);
        guitarView.setFingerboardVisible(false);
        guitarView.setOnPlayListener(this);
        guitarView.setStringColor(0xffffff00);
        setContentView(guitarView);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        AndroidUtils.setupActionBar(this, StringIds.tuneTitle);
    }

    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause ()
    {
        super.onPause();
        // Stops the repeating note and any sound still playing when the screen leaves the
        // foreground.
        timer.cancel();
        GuitarSkin.getInstance().stopAll();
    }
}
