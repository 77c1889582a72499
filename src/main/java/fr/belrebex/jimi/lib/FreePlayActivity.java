/*
 * Runs free play on a single guitar neck view whose look and behaviour follow stored preferences.
 * reloadSettings builds the view, applies settings through refreshSettings, registers for
 * preference changes, and installs the view directly or, on tablets, inside an ad layout. Menu
 * toggles and preference changes both lead back to refreshSettings, and each layout pass
 * recomputes where the pick area starts. onDestroy unregisters the preference listener.
 */
package fr.belrebex.jimi.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.Platform;
import app.main.CommonUtils;
import app.main.TouchInterceptLayout;

/** Free play activity with one guitar neck. */
public class FreePlayActivity extends BasePlayActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private GuitarView guitarView;

	private void refreshSettings() {

		guitarView.setFretMarks(PreferenceStore.getBoolean(StringIds.prefFretMarks));
		guitarView.setMode(PreferenceStore.getBoolean(StringIds.prefTapMode) ? GuitarView.PlayMode.TAP : GuitarView.PlayMode.FINGER);
		// The fret count is stored as a string, so a non-numeric value throws here; it must be set
		// before buildSymbols, which sizes its arrays from it.
		int fretNumber = Integer.valueOf(PreferenceStore.getString(StringIds.prefFretNumber));
		guitarView.setFretNumber(fretNumber);
		guitarView.setShowStringsPlayed(PreferenceStore.getBoolean(StringIds.prefShowStringsPlayed));

		if (PreferenceStore.getBoolean(StringIds.prefNoteSymbols)) {
			guitarView.setSymbols(buildSymbols());
		} else {
			guitarView.setSymbols(null);
		}

		// Devices below multitouch level 4 get a warning dialog in finger mode, unless the
		// activity is closing.
		if (AndroidUtils.getMultitouchLevel(this) < 4) {
			if (guitarView.getMode() == GuitarView.PlayMode.FINGER && !isFinishing()) {
				dialogMessage = getResources().getString(StringIds.multitouchWarning);
				showDialog(8);
			}
		}
		updatePickArea();
		guitarView.invalidate();
	}

	private GuitarView.NoteMark[][] buildSymbols() {

		byte[] tuning = GuitarSkin.getInstance().getNoteTable();
		// One row per string of the note table, each with a slot for every fret plus the open
		// string.
		GuitarView.NoteMark[][] marks = new GuitarView.NoteMark[tuning.length][];
		for (int i = 0; i < marks.length; i++) {
			marks[i] = new GuitarView.NoteMark[guitarView.getFretNumber() + 1];
			for (byte fret = 0; fret < marks[i].length; fret++) {
				// The pitch on a fret is the string's open note plus the fret number.
				Pitch pitch = new Pitch((byte)(tuning[i] + fret));
				if (pitch.isWhiteKey()) {
					GuitarView.NoteMark note = new GuitarView.NoteMark(fret, 0x80333333, 0xfff0f0f0, false, pitch.toString());
					// Only white-key notes get a mark, and each goes into the first empty slot, so
					// marks are packed at the start of the row and trailing slots stay null.
					CommonUtils.fillFirstNull(marks[i], note);
				}
			}
		}
		return marks;
	}

	private void updatePickArea() {

		// On tablets the pick area sits at the banner height; otherwise it starts after the last
		// fret-sized share of the neck length. Example: width 1200 with 11 frets gives 1200 * 11 /
		// 12 = 1100.
		if (isTablet(this)) {
			guitarView.setPickAreaPosition(getBannerHeight());
		} else {
			int length = guitarView.getOrientation() == GuitarView.Orientation.VERTICAL
					? guitarView.getHeight() : guitarView.getWidth();
			int fretNumber = guitarView.getFretNumber();
			guitarView.setPickAreaPosition((int)(length * fretNumber / (fretNumber + 1f)));
		}
	}

	@Override
	protected void reloadSettings() {

		guitarView = new GuitarView(this);
		guitarView.setPickAreaDrawn(!isTablet(this));
		refreshSettings();
		PreferenceStore.registerListener(this);
		freePlayActivity = this;

		if (isTablet(this)) {
			View adLayout = createAdView();
			ViewGroup layout = new TouchInterceptLayout(this, guitarView);
			layout.addView(adLayout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			Platform.setContentView(this, layout);
			((LinearLayout)adLayout.findViewById(ViewIds.fretBoardContainer)).addView(guitarView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			Platform.setContentView(this, guitarView);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// This dereferences guitarView right after super.onCreate, so reloadSettings must already
		// have created it. The view's size is only known after layout, so the pick area is
		// recomputed on each layout pass and the neck is redrawn 20 ms later.
		guitarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				updatePickArea();
				// Redraw the neck shortly after the layout pass
				guitarView.postDelayed(new Runnable() {

					@Override
					public void run() {

						guitarView.invalidate();
					}
				}, 20);
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Removes the listener added in reloadSettings so the destroyed activity stops receiving
		// preference changes.
		PreferenceStore.unregisterListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each toggle flips the checked state, persists it and reapplies all settings.
		if (item.getItemId() == ViewIds.showSymbols) {
			item.setChecked(!item.isChecked());
			PreferenceStore.setBoolean(StringIds.prefNoteSymbols, item.isChecked());
			refreshSettings();
		} else if (item.getItemId() == ViewIds.tapMode) {
			item.setChecked(!item.isChecked());
			PreferenceStore.setBoolean(StringIds.prefTapMode, item.isChecked());
			refreshSettings();
			return true;
		} else if (item.getItemId() == ViewIds.fretMarks) {
			item.setChecked(!item.isChecked());
			PreferenceStore.setBoolean(StringIds.prefFretMarks, item.isChecked());
			refreshSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The step count item is always disabled in free play.
		menu.findItem(ViewIds.stepCount).setEnabled(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only these six keys affect the neck; changes to any other preference are ignored.
		if (key.equals(PreferenceStore.getKeyName(StringIds.prefTapMode)) || key.equals(PreferenceStore.getKeyName(StringIds.prefFretMarks))
				|| key.equals(PreferenceStore.getKeyName(StringIds.prefNoteSymbols)) || key.equals(PreferenceStore.getKeyName(StringIds.prefFretNumber))
				|| key.equals(PreferenceStore.getKeyName(StringIds.prefStringOrder)) || key.equals(PreferenceStore.getKeyName(StringIds.prefShowStringsPlayed))) {
			refreshSettings();
		}
	}
}
