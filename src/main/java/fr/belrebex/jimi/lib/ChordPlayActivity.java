/*
 * Plays chords from a chord list whose URI is held in a preference. A ChordTable of those chords
 * sits above a GuitarView, and each chord selected in the table becomes a fingering shown on the
 * guitar view. onResume reloads the list and, when the URI is the all-chords one, swaps this
 * activity for AllChordPlayActivity, or back when it is not. The fretboard and pick area follow
 * the fretboard preference and the ad state, and are reapplied when preferences or the menu
 * change.
 */
package fr.belrebex.jimi.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import app.main.TouchInterceptLayout;
import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Platform;

import java.io.IOException;
import java.util.Arrays;

public class ChordPlayActivity extends BasePlayActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ChordTable.OnChordChangeListener
{
	protected ChordTable chordTable;
	protected GuitarView guitarView;

	/**
	 * Reads the chord sheet at uri into an array of its chord spans. An IOException is only
	 * logged, and the array is still sized by getChordCount(), whatever the sheet holds after the
	 * failed load.
	 */
	static ChordSymbol[] loadChords(Uri uri)
	{
		ChordSheet chordSheet = new ChordSheet(null);
		try
		{
			chordSheet.load(uri);
		}
		catch (IOException ex)
		{
			CrashReporter.logException(ex);
		}
		ChordSymbol[] chords = new ChordSymbol[chordSheet.getChordCount()];
		for (int i = 0; i < chords.length; i++)
			chords[i] = chordSheet.getChordSpan(i);
		return chords;
	}

	/**
	 * Builds the table above the guitar view. With ads, both go into the ad view's contentGroup;
	 * otherwise they go straight into the vertical layout. The chord listener is attached only
	 * after setContentView.
	 */
	@Override
	protected void reloadSettings()
	{
		chordTable = new ChordTable(this);
		guitarView = new GuitarView(this);
		guitarView.setFretMarks(true);
		guitarView.setMode(GuitarView.PlayMode.PICK);
		guitarView.setPickAreaDrawn(!shouldShowAds());

		View[] subviews = new View[] {guitarView, chordTable};
		TouchInterceptLayout linearLayout = new TouchInterceptLayout(this, subviews);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		if (shouldShowAds())
		{
			View adView = createAdView();
			linearLayout.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			ViewGroup contentGroup = (LinearLayout) adView.findViewById(ViewIds.contentGroup);
			contentGroup.addView(chordTable, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
			contentGroup.addView(guitarView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			linearLayout.addView(chordTable, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.addView(guitarView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		Platform.setContentView(this, linearLayout);
		chordTable.setOnChordChangeListener(this);
		// Captured so the layout listener can detect that a later reload has replaced guitarView;
		// until then it repositions the pick area after each layout.
		final GuitarView view = guitarView;
		guitarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// A reload replaces the view, and the listener of the old one goes.
				if (view != guitarView)
					getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					updatePickArea();
			}
		});
	}

	/**
	 * With ads, the fingerboard and the pick area are both visible; without ads, the preference
	 * shows exactly one of them. The invalidate is posted to the view's queue so the redraw runs
	 * after the current work finishes.
	 */
	protected void applyFretboardVisibility(final GuitarView guitarView)
	{
		final boolean showFretboard = PreferenceStore.getBoolean(StringIds.prefShowFretboard);
		guitarView.setFingerboardVisible(showFretboard || shouldShowAds());
		guitarView.setPickAreaVisible(!showFretboard || shouldShowAds());
		updatePickArea();
		guitarView.post(new Runnable()
		{
			@Override
			public void run()
			{
				guitarView.invalidate();
			}
		});
	}

	@Override
	public void onChordSelected(ChordTable chordTable, ChordSymbol chord, int prevIndex, int nextIndex)
	{
		// The reference is the skin's note table, so stored voicings apply only when it equals
		// standardTuning; the output array is sized to match it.
		byte[] fingering = new byte[GuitarSkin.getInstance().getNoteTable().length];
		ChordFingering.computeFingering(chord, GuitarSkin.getInstance().getNoteTable(), fingering);
		guitarView.setFingeringInRange(fingering, true, 3, 6);
		guitarView.setFretMarks(guitarView.getFretShift() > 0);
	}

	Uri getChordsUri()
	{
		// A missing, empty or android_asset value is replaced by the default chords resource URI,
		// which is also written back to the preference.
		String uriStr = PreferenceStore.getString(StringIds.prefChordList);
		if (uriStr == null || uriStr.length() == 0 || uriStr.contains("android_asset"))
		{
			Uri uri = ChordsListActivity.getResourceUri(RawIds.defaultChords);
			PreferenceStore.setString(StringIds.prefChordList, uri.toString());
			return uri;
		}
		return Uri.parse(uriStr);
	}

	/**
	 * Positions the pick area below the banner or the fretboard.
	 */
	protected void updatePickArea()
	{
		// With ads, the pick area starts at the banner height measured from the guitar view's top.
		// Otherwise it sits below the fretboard when the fretboard is shown, or at 0.
		if (shouldShowAds())
			guitarView.setPickAreaPosition(getBannerHeight() - guitarView.getTop());
		else
		{
			final boolean showFretboard = PreferenceStore.getBoolean(StringIds.prefShowFretboard);
			guitarView.setPickAreaPosition(showFretboard ? guitarView.getHeight() : 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		applyFretboardVisibility(guitarView);
		// The preference listener registered here is unregistered in onDestroy.
		PreferenceStore.registerListener(this);
		chordPlayActivity = this;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		PreferenceStore.unregisterListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if (id == ViewIds.menuChordsList)
		{
			Platform.startActivity(this, new Intent(this, ChordsListActivity.class));
			return true;
		}
		if (id == ViewIds.menuFretboard)
		{
			// Flips the item's check, stores it as the fretboard preference and reapplies
			// visibility at once.
			item.setChecked(!item.isChecked());
			PreferenceStore.setBoolean(StringIds.prefShowFretboard, item.isChecked());
			applyFretboardVisibility(guitarView);
			return true;
		}
		if (id == ViewIds.menuCustomChords)
		{
			startActivity(new Intent(this, CustomChordsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Uri uri = getChordsUri();
		// Uses exact class checks. The all-chords URI sends a plain ChordPlayActivity to
		// AllChordPlayActivity, and any other URI sends AllChordPlayActivity back; in both cases
		// the current activity finishes and returns.
		if (ChordsListActivity.allChordsUri.equals(uri))
		{
			if (getClass().equals(ChordPlayActivity.class))
			{
				Platform.startActivity(this, new Intent(this, AllChordPlayActivity.class));
				finish();
				return;
			}
		}
		else
		if (getClass().equals(AllChordPlayActivity.class))
		{
			Platform.startActivity(this, new Intent(this, ChordPlayActivity.class));
			finish();
			return;
		}

		if (getClass().equals(ChordPlayActivity.class))
		{
			ChordSymbol[] chords = loadChords(uri);
			boolean chordsEqual = Arrays.equals(chords, chordTable.getChords());
			// The index is read before setChords so it can be restored when the list is unchanged,
			// with a negative index becoming 0; a changed list starts at 0.
			int index = chordTable.getSelectedChordIndex();
			chordTable.setChords(chords);
			if (chordsEqual)
			{
				chordTable.setSelectedChordIndex(index < 0 ? 0 : index);
			}
			else
			{
				chordTable.setSelectedChordIndex(0);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the note-names and options-menu keys are handled; other keys are ignored here.
		if (PreferenceStore.getKeyName(StringIds.prefNoteNames).equals(key))
			applyFretboardVisibility(guitarView);
		else
		if (PreferenceStore.getKeyName(StringIds.prefOptionsMenu).equals(key))
			invalidateOptionsMenu();
	}
}
