/*
 * Shows a chord sheet for playing along. It loads the sheet off the UI thread, shows its lyrics
 * with chord spans, shows either a table of the distinct chords or a horizontal gallery of the
 * chord sequence, and puts the fingering of the picked chord on the guitar view. onNewIntent picks
 * the source and starts a background thread, and a Handler on the UI thread hands the result to
 * showSong. showSong fills the views and calls refreshViews to apply the visibility and weight
 * preferences. Menu toggles, preference changes and layout passes all lead back into showSong,
 * refreshViews or updatePickArea, which read the view fields set in reloadSettings and the song
 * field set by showSong.
 */
package fr.belrebex.jimi.lib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Platform;
import app.main.LayoutIds;
import app.main.ColorIds;

public class SongPlayActivity extends BasePlayActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Sheet currently shown; null until the first load succeeds, which showSong and
     * onPrepareOptionsMenu both check for.
     */
    private ChordSheet song;
    private ChordGallery chordGallery;
    private ChordTable chordTable;
    private ScrollView lyricsScroll;
    private TextView lyricsView;
    private GuitarView guitarView;

    /**
     * Single span objects shared by every instance. Setting one of them again moves it rather than
     * adding a second copy, so the lyrics hold at most one current and one next highlight at a
     * time.
     */
    private static final BackgroundColorSpan currentChordSpan = new BackgroundColorSpan(BaseApplication.getContext().getResources().getColor(ColorIds.currentChordHighlight));
    private static final BackgroundColorSpan nextChordSpan = new BackgroundColorSpan(BaseApplication.getContext().getResources().getColor(ColorIds.nextChordHighlight));

    /**
     * Feeds the gallery one cell per chord occurrence in sheet order, so a chord repeated in the
     * song appears repeatedly; positions match the indices used by highlightChord and the lyrics
     * spans.
     */
    private class ChordAdapter extends BaseAdapter
    {
        private final int screenSize;
        private ChordSheet song;

        private ChordAdapter (ChordSheet song)
        {
            this.song = song;
            screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }

        public int getCount ()
        {
            return song.getChordCount();
        }

        public Object getItem (int position)
        {
            return song.getChordSpan(position);
        }

        public long getItemId (int position)
        {
            return position;
        }

        public View getView (int position, View convertView, ViewGroup parent)
        {
            TextView textView = (TextView)convertView;

            if (textView == null)
            {
                textView = new TextView(SongPlayActivity.this);
                textView.setBackgroundResource(DrawableIds.chordItemBackground);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(ColorIds.chordText));
            }

            float textScale;
            // Each cell is a third of the gallery width and two thirds as tall as it is wide, so a
            // 900 px gallery gives 300 by 200 px cells.
            int width = parent.getWidth() / 3;
            int height = 2 * width / 3;
            textView.setLayoutParams(new Gallery.LayoutParams(width, height));
            ChordSymbol chord = (ChordSymbol)getItem(position);
            // A null chord is shown as one space rather than as empty text.
            textView.setText((chord == null) ? " " : chord.toString());
            // The text is scaled to 90% of the factor that fits the label in the cell, which
            // leaves a margin around it.
            textScale = .9f * AndroidUtils.getTextScale(textView.getText().toString(), width, height, textView.getPaint());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScale * textView.getTextSize());
            return textView;
        }
    }

    private class ChordLayout extends LinearLayout
    {
        public ChordLayout (Context context)
        {
            super(context);
        }

        /**
         * Leaves touches that fall vertically inside the lyrics area to the children, so the
         * lyrics can scroll and be tapped. Every other touch, and every touch while the lyrics are
         * hidden, is taken here and handled in onTouchEvent.
         */
        public boolean onInterceptTouchEvent (MotionEvent ev)
        {
            if (lyricsScroll.getVisibility() == View.VISIBLE)
            {
                final float y = ev.getY();
                int top = ((View)lyricsScroll.getParent()).getTop();

                if (y > top && y < top + lyricsScroll.getBottom())
                    return false;
            }
            return true;
        }

        public boolean onTouchEvent (MotionEvent event)
        {
            // Passes the same intercepted event to the guitar, the table and the gallery in turn,
            // so each still sees touches outside the lyrics. Returning true keeps the rest of the
            // gesture coming to this layout.
            guitarView.onTouchEvent(event);
            chordTable.onTouchEvent(event);
            chordGallery.onTouchEvent(event);
            return true;
        }
    }

    private class ChordSelectListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected (AdapterView parent, View view, int position, long id)
        {
            // The gallery's selection drives the highlight, fingering and scrolling only in
            // gallery mode.
            if (chordGallery.getVisibility() == View.VISIBLE)
            {
                highlightChord(position, currentChordSpan);
                // On the last chord, position + 1 equals the chord count, so highlightChord
                // removes the next-chord highlight instead of placing it.
                highlightChord(position + 1, nextChordSpan);

                ChordSymbol chord = song.getChordSpan(position);
                // The fingering buffer has one entry per entry of the skin's note table and is
                // filled by computeFingering. Fret marks are shown only when the view reports a
                // fret shift above 0.
                byte[] fingering = new byte[GuitarSkin.getInstance().getNoteTable().length];
                ChordFingering.computeFingering(chord, GuitarSkin.getInstance().getNoteTable(), fingering);
                guitarView.setFingeringInRange(fingering, true, 3, 6);
                guitarView.setFretMarks(guitarView.getFretShift() > 0);

                if (lyricsScroll.getVisibility() == View.VISIBLE)
                {
                    Spannable text = (Spannable)lyricsView.getText();
                    // Assumes the sorted ChordSymbol spans in the lyrics match the sheet's chord
                    // indices one to one, so the span at this position is the selected chord; the
                    // scroll view moves to its start.
                    ChordSymbol[] spans = (ChordSymbol[])AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);
                    int offset = text.getSpanStart(spans[position]);
                    AndroidUtils.scrollToOffset(lyricsView, lyricsScroll, offset);
                }
            }
        }
        public void onNothingSelected (AdapterView parent)
        {
        }
    }

    private class LyricsTouchListener implements View.OnTouchListener
    {
        public boolean onTouch (View view, MotionEvent event)
        {
            // Chords are picked from the lyrics only in gallery mode and only on ACTION_DOWN;
            // returning false leaves the event to the text and scroll views.
            if (chordGallery.getVisibility() != View.VISIBLE)
                return false;
            if (event.getAction() != MotionEvent.ACTION_DOWN)
                return false;
            
            Layout layout = lyricsView.getLayout();
            int line = layout.getLineForVertical((int)event.getY());
            int offset = layout.getOffsetForHorizontal(line, event.getX());
            Spannable text = (Spannable)lyricsView.getText();
            ChordSymbol [] chords = 
                (ChordSymbol [])AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);

            // Picks the first chord span in text order that ends after the tapped offset, that is
            // the chord under or just after the tap. With spans ending at 5, 12 and 20, a tap at
            // offset 8 selects index 1; a tap past the last chord selects nothing and returns
            // false.
            for (int i = 0; i < chords.length; i++)
            {
                if (text.getSpanEnd(chords[i]) > offset)
                {
                    // The new selection reaches ChordSelectListener, and the adapter is then told
                    // to rebuild its cells.
                    chordGallery.setSelection(i);
                    ((BaseAdapter)chordGallery.getAdapter()).notifyDataSetChanged();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Colours a marker range with new background and foreground spans. EXCLUSIVE_EXCLUSIVE keeps
     * them from growing over text inserted at their edges, which matters because addChordMarkers
     * keeps inserting into the same builder.
     */
    private void applySpans (Spannable text, int start, int end)
    {
        // Add coloring
        int color = getResources().getColor(ColorIds.spanBackground);
        text.setSpan(new BackgroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        color = getResources().getColor(ColorIds.spanForeground);
        text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * With ads, splits the song container at the banner, using pixel distances as layout weights.
     * Example: top 100, banner 700, bottom 1100 gives lyrics 600 and guitar 400 with the pick area
     * at 0. Left-handed, the same numbers give lyrics 300, guitar 700 and the pick area at 300.
     * Without lyrics, only the pick area moves, to banner minus top.
     */
    private void updatePickArea ()
    {
        if (shouldShowAds())
        {
            View parent = findViewById(ViewIds.songContainer);
            final int top = parent.getTop();
            final int bottom = parent.getBottom();
            // A zero bottom means the container has not been laid out yet; the one-shot layout
            // listener in onCreate calls this again once it has.
            if (bottom == 0)
                return;
            final int banner = getBannerHeight();
            final boolean showLyrics = PreferenceStore.getBoolean(StringIds.prefShowLyrics);
            final boolean leftHanded = PreferenceStore.getBoolean(StringIds.prefLeftHanded);

            if (showLyrics)
            {
                if (leftHanded)
                {
                    setWeight(lyricsScroll, (banner - top) / 2f);
                    setWeight(guitarView, (bottom - banner) + (banner - top) / 2f);
                    guitarView.setPickAreaPosition((banner - top) / 2);
                }
                else
                {
                    setWeight(lyricsScroll, banner - top);
                    setWeight(guitarView, bottom - banner);
                    guitarView.setPickAreaPosition(0);
                }
            }
            else
            {
                guitarView.setPickAreaPosition(banner - top);
            }
        }
        else
        {
            // Without ads, the weights come from refreshViews. The pick area is placed at the
            // guitar view's full height for left-handed play, otherwise at 0.
            final boolean leftHanded = PreferenceStore.getBoolean(StringIds.prefLeftHanded);
            guitarView.setPickAreaPosition(leftHanded ? guitarView.getHeight() : 0);
        }
    }

    private void showSong (final ChordSheet song)
    {
        // Null is ignored, so preference changes that arrive before any song has loaded do
        // nothing.
        if (song == null)
            return;

        this.song = song;
        // Runs first so visibility and weights match the preferences before the text and adapter
        // are replaced.
        refreshViews();

        lyricsView.setTextSize(PreferenceStore.getFloat(StringIds.prefTextSize));

        chordGallery.setAdapter(new ChordAdapter(song));

        // Markers are inserted into a copy made by addChordMarkers, so the sheet's own text stays
        // without marker characters.
        if (PreferenceStore.getBoolean(StringIds.prefChordMarkers))
            lyricsView.setText(addChordMarkers((Spannable)song.getText()), TextView.BufferType.SPANNABLE);
        else
            lyricsView.setText(song.getText(), TextView.BufferType.SPANNABLE);

        // Builds the table's chord list in order of first appearance, with contains comparing
        // through equals. For the sequence C G C Am the table gets C, G, Am.
        List <ChordSymbol> chordList = new ArrayList<ChordSymbol>();

        for (int i = 0; i < song.getChordCount(); i++)
        {
            if (!chordList.contains(song.getChordSpan(i)))
                chordList.add(song.getChordSpan(i));
        }
        int totalChords = chordList.size();
        ChordSymbol [] chordArray = chordList.toArray(new ChordSymbol[totalChords]);
        chordTable.setChords(chordArray);

        // Deferred so the gallery's cells are rebuilt after the current UI message, once the new
        // adapter and text are in place.
        refreshChordAdapter();
    }

    private void setWeight (View view, float weight)
    {
        // Assumes the view sits directly in a LinearLayout; passing the params back through
        // setLayoutParams makes the parent lay out again with the new weight.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    private Dialog showProgress (String message)
    {
        Dialog progressDialog;

        // A null or empty message gives the library's generic loading dialog; otherwise a
        // ProgressDialog shows the message, such as the song title. The caller must dismiss the
        // returned dialog.
        if (message == null || message.length() == 0)
        {
            progressDialog = AndroidUtils.createLoadingDialog(SongPlayActivity.this);
        }
        else
        {
            progressDialog = new ProgressDialog(this);
            ((ProgressDialog)progressDialog).setMessage(message);
        }

        progressDialog.show();
        return progressDialog;
    }

    /**
     * Inserts each chord's name, padded with a space on both sides, just before its span. Span
     * starts are read again on each pass, so earlier insertions are already counted. For chords at
     * 0 and 10, a three-character marker inserted at 0 moves the second chord, and its marker, to
     * 13.
     */
    private Spannable addChordMarkers (Spannable text)
    {
        SpannableStringBuilder withMarkers = new SpannableStringBuilder(text);
        ChordSymbol [] chords = (ChordSymbol [])AndroidUtils.getSortedSpans(withMarkers, 0, withMarkers.length(), ChordSymbol.class);

        for (int i = 0; i < chords.length; i++)
        {
            String marker = " " + chords[i] + " ";
            int start = withMarkers.getSpanStart(chords[i]);
            withMarkers.insert(start, marker);
            applySpans(withMarkers, start, start + marker.length());
        }
        return withMarkers;
    }
    
    private void refreshViews ()
    {
        // Makes onPrepareOptionsMenu run again with the current song and preferences.
        invalidateOptionsMenu();

        boolean galleryMode = PreferenceStore.getBoolean(StringIds.prefGalleryMode);
        if (galleryMode)
        {
            chordTable.setVisibility(View.GONE);
            chordGallery.setVisibility(View.VISIBLE);
        }
        else
        {
            // This branch works before any song has loaded, because highlightChord with -1 returns
            // before reading song.
            chordGallery.setVisibility(View.GONE);
            chordTable.setVisibility(View.VISIBLE);
            // The table has no current position, so both lyrics highlights are cleared.
            highlightChord(-1, currentChordSpan);
            highlightChord(-1, nextChordSpan);
        }

        final boolean showAds = shouldShowAds();
        final boolean showLyrics = PreferenceStore.getBoolean(StringIds.prefShowLyrics);
        final boolean leftHanded = PreferenceStore.getBoolean(StringIds.prefLeftHanded);

        lyricsScroll.setVisibility(showLyrics ? View.VISIBLE : View.GONE);

        if (showAds)
        {
            // With ads, the guitar view does not draw the pick area, and the split is left to
            // updatePickArea, which measures against the banner.
            guitarView.setPickAreaDrawn(false);
            findViewById(ViewIds.songContainer).invalidate();
        }
        else
        {
            guitarView.setPickAreaDrawn(true);

            // Set weights to split the screen between lyrics and guitar
            if (leftHanded)
            {
                // Left-handed gives the guitar two thirds of the height and hides its pick area;
                // right-handed gives the lyrics two thirds and shows it.
                setWeight(lyricsScroll, 1f);
                setWeight(guitarView, 2f);
                guitarView.setFingerboardVisible(true);
                guitarView.setPickAreaVisible(false);
            }
            else
            {
                setWeight(lyricsScroll, 2f);
                setWeight(guitarView, 1f);
                guitarView.setFingerboardVisible(true);
                guitarView.setPickAreaVisible(true);
            }
        }
        updatePickArea();
    }

    private void refreshChordAdapter ()
    {
        // The adapter is null until showSong has installed one, which is the case when onResume
        // runs before the first load.
        chordGallery.postDelayed(new Runnable ()
        {
            public void run ()
            {
                BaseAdapter adapter = (BaseAdapter)chordGallery.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }, 0);
    }

    /**
     * Moves one of the two shared highlight spans onto the chord span at this index in text order.
     * An index of -1 or past the last chord removes the highlight instead; removing a span that is
     * not attached has no effect.
     */
    private void highlightChord (int index, BackgroundColorSpan highlight)
    {
        Spannable text = (Spannable)lyricsView.getText();

        if (index == -1 || index >= song.getChordCount())
        {
            text.removeSpan(highlight);
        }
        else
        {
            ChordSymbol[] spans = (ChordSymbol[])AndroidUtils.getSortedSpans(text, 0, text.length(), ChordSymbol.class);
            ChordSymbol chord = spans[index];
            int start = text.getSpanStart(chord);
            int end = text.getSpanEnd(chord);
            text.setSpan(highlight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Rebuilds the whole content view. The ChordLayout root holds either the ad view with the song
     * layout inflated into its content area, or the song layout directly, and every view field is
     * then looked up again. The one-shot layout listener loads the song through onNewIntent only
     * after the guitar view has been measured, then removes itself so later layouts do not reload
     * it.
     */
    @Override
    protected void reloadSettings ()
    {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ChordLayout chordLayout = new ChordLayout(this);
        chordLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (shouldShowAds())
        {
            View adLayout = createAdView();
            LinearLayout contentLayout = (LinearLayout)adLayout.findViewById(ViewIds.contentLayout);
            inflater.inflate(LayoutIds.songPlay, contentLayout, true);
            chordLayout.addView(adLayout);
        }
        else
        {
            inflater.inflate(LayoutIds.songPlay, chordLayout, true);
        }
        Platform.setContentLayout(this, chordLayout);
        chordGallery = (ChordGallery)findViewById(ViewIds.chordGallery);
        chordTable = (ChordTable)findViewById(ViewIds.chordTable);
        lyricsScroll = (ScrollView)findViewById(ViewIds.lyricsScroll);
        lyricsView = (TextView)findViewById(ViewIds.lyricsView);
        guitarView = (GuitarView)findViewById(ViewIds.guitarView);
        guitarView.setMode(GuitarView.PlayMode.PICK);
        guitarView.setFretMarks(true);
        // Matches refreshViews: the pick area is drawn only without ads.
        guitarView.setPickAreaDrawn(!shouldShowAds());

        chordGallery.setOnItemSelectedListener(new ChordSelectListener());
        lyricsView.setOnTouchListener(new LyricsTouchListener());

        chordTable.setOnChordChangeListener(new ChordTable.OnChordChangeListener()
        {
            public void onChordSelected (ChordTable chordTable, ChordSymbol chord, int prevIndex, int nextIndex)
            {
                byte[] fingering = new byte[GuitarSkin.getInstance().getNoteTable().length];
                ChordFingering.computeFingering(chord, GuitarSkin.getInstance().getNoteTable(), fingering);
                guitarView.setFingeringInRange(fingering, true, 3, 6);
                guitarView.setFretMarks(guitarView.getFretShift() > 0);
            }
        });

        guitarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout ()
            {
                guitarView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                onNewIntent(getIntent());
            }
        });
    }

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the view fields, so they must already be assigned when super.onCreate returns.
        refreshViews();

        songPlayActivity = this;
        // Paired with unregisterListener in onDestroy.
        PreferenceStore.registerListener(this);

        // Container positions are zero until the first layout, so the pick area is sized once in a
        // one-shot listener.
        final View container = findViewById(ViewIds.songContainer);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener ()
        {
            public void onGlobalLayout()
            {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePickArea();
            }
        });
    }

    protected void onDestroy ()
    {
        super.onDestroy();
        PreferenceStore.unregisterListener(this);
    }

    @Override
    protected void onNewIntent (Intent intent)
    {
        // Hides the chord and lyrics views while loading; refreshViews, called from showSong,
        // shows the selected ones again.
        chordGallery.setVisibility(View.GONE);
        chordTable.setVisibility(View.GONE);
        lyricsScroll.setVisibility(View.GONE);

        setIntent(intent);
        Uri uri = getIntent().getData();
        final String songTitle = getIntent().getStringExtra("EXTRA_TITLE");
        final File cachedSong = new File(getFilesDir(), "data/last_song");

        // Source order is the intent's data URI, then the cached copy of the last shown song, then
        // the default song.
        if (uri == null)
        {
            if (cachedSong.exists())
                uri = Uri.fromFile(cachedSong);
            else
                uri = SongListActivity.getDefaultSongUri();
        }

        final ChordSheet sheet = new ChordSheet(songTitle);
        final Dialog progressDialog = showProgress(songTitle);
        final Uri songUri = uri;

        // Created on the calling UI thread, so handleMessage runs there and may touch views.
        // Message 0 means the load finished and 1 that it threw.
        final Handler handler = new Handler ()
        {
            public void handleMessage (Message message)
            {
                // The dialog is closed before the finishing check, so it is dismissed even when
                // the activity is going away.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                if (isFinishing())
                    return;

                if (message.what == 1)
                {
                    dialogMessage = getResources().getString(StringIds.msgIoError);
                    showDialog(3);
                }
                else if (!sheet.hasDistinctChords())
                {
                    dialogMessage = getResources().getString(StringIds.msgNoChords);
                    showDialog(8);
                }
                else
                {
                    // After it is shown, the sheet is written to the cache file so a later launch
                    // without data reopens it. A write failure is logged and reported while the
                    // song stays on screen.
                    showSong(sheet);

                    try (FileOutputStream cachedSongFile = new FileOutputStream(cachedSong))
                    {
                        sheet.write(cachedSongFile);
                    }
                    catch (IOException e)
                    {
                        CrashReporter.logException(e);
                        dialogMessage = getResources().getString(StringIds.msgIoError);
                        showDialog(3);
                    }
                }
            }
        };

        // Any exception from load, not only I/O, is logged and reported as message 1.
        Thread loadSongThread = new Thread ()
        {
            public void run ()
            {
                try
                {
                    sheet.load(songUri);
                    handler.sendEmptyMessage(0);
                }
                catch (Exception e)
                {
                    CrashReporter.logException(e);
                    handler.sendEmptyMessage(1);
                }
            }
        };
        loadSongThread.start();
    }

    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();

        // Each of the four toggles flips the item's check mark, stores the new state and reapplies
        // the layout; the pick-area item stores the left-handed preference.
        if (id == ViewIds.menuGalleryMode)
        {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            PreferenceStore.setBoolean(StringIds.prefGalleryMode, item.isChecked());
            refreshViews();
            return true;
        }
        else if (id == ViewIds.menuLyrics)
        {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            PreferenceStore.setBoolean(StringIds.prefShowLyrics, item.isChecked());
            refreshViews();
            return true;
        }
        else if (id == ViewIds.menuChordMarkers)
        {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            PreferenceStore.setBoolean(StringIds.prefChordMarkers, item.isChecked());
            refreshViews();
            return true;
        }
        else if (id == ViewIds.menuPickArea)
        {
            boolean newState = !item.isChecked();
            item.setChecked(newState);
            PreferenceStore.setBoolean(StringIds.prefLeftHanded, item.isChecked());
            refreshViews();
            return true;
        }
        else if (id == ViewIds.menuExport)
        {
            // Nothing is exported without a source name; onPrepareOptionsMenu already disables the
            // item then.
            if (song.getSource() == null)
                return true;

            boolean useExternal = PreferenceStore.getBoolean(StringIds.prefExternalStorage);
            try
            {
                // Writes the sheet under its source name into the songs directory, internal or
                // external by preference, replacing any file of that name. The media scanner is
                // then asked to index the file.
                File songFile = new File(ChordSheet.getSongsDir(useExternal), song.getSource());
                try (FileOutputStream source = new FileOutputStream(songFile))
                {
                    song.write(source);
                }
                MediaScannerConnection.scanFile(BaseApplication.getContext(), 
                    new String[] { songFile.getAbsolutePath() }, null, null);

                // The toast shows the file name, plus the directory when external storage is used.
                String message = song.getSource();
                if (useExternal)
                    message += "\n" + ChordSheet.getSongsDir(useExternal);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            catch (IOException e)
            {
                CrashReporter.logException(e);
                dialogMessage = getResources().getString(StringIds.msgIoError);
                showDialog(3);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // For this distributor value, rate, share and export are hidden. Otherwise export is shown
        // and enabled only when a song with a source is loaded.
        if (Platform.distributor == Platform.Distributor.ToysRUs)
        {
            AndroidUtils.setMenuItemVisible(menu, ViewIds.menuRate, false);
            AndroidUtils.setMenuItemVisible(menu, ViewIds.menuShare, false);
            AndroidUtils.setMenuItemVisible(menu, ViewIds.menuExport, false);
        }
        else
        {
            menu.findItem(ViewIds.menuExport).setVisible(true);
            menu.findItem(ViewIds.menuExport).setEnabled(song != null && song.getSource() != null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onResume ()
    {
        super.onResume();
        // Menu state and gallery cells are refreshed each time the activity returns to the
        // foreground.
        invalidateOptionsMenu();
        refreshChordAdapter();
    }

    public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
    {
        // Only text size, chord markers and note names change how the sheet is rendered, so only
        // they rebuild it; showSong ignores the call while no song is loaded.
        if (PreferenceStore.getKeyName(StringIds.prefTextSize).equals(key) || 
            PreferenceStore.getKeyName(StringIds.prefChordMarkers).equals(key) ||
            PreferenceStore.getKeyName(StringIds.prefNoteNames).equals(key))
            showSong(song);
    }
}
