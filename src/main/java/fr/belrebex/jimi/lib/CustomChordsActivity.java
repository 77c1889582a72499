/*
 * Edits a user chord list kept in a private file and shown in the inherited chordTable with
 * editable buttons. A menu choice records its id in pendingAction: new and edit start a chord
 * picker whose result is handled in onActivityResult, move waits for the next chord tap in
 * onChordSelected, and delete acts at once. Each change rebuilds the table, restores a selection
 * and rewrites the file. The menu is invalidated so onPrepareOptionsMenu can recompute which items
 * are enabled for the new count.
 */
package fr.belrebex.jimi.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import fr.belrebex.lib.AndroidUtils;
import fr.belrebex.lib.CrashReporter;
import app.main.CommonUtils;
import app.main.PromoCodeUtils;
import app.main.LayoutIds;

/** Allows the user to edit the custom chord list. */
public class CustomChordsActivity extends ChordPlayActivity {

	/** Chord list file. */
	private static final File chordsFile = new File(BaseApplication.getContext().getFilesDir(), "data/custom_chords");

	/** Id of the last chosen menu action, applied when a chord is selected or returned. */
	private int pendingAction;

	/** Returns the URI for the current custom chords file. */
	static Uri getChordsFileUri() {

		// When the file is missing it is seeded with one line of default chords; a write failure
		// is only logged, and the URI is returned anyway.
		if (!chordsFile.exists()) {
			// Create file content
			try {
				PrintWriter out = new PrintWriter(chordsFile);
				out.println("Bm F#7 A E7 G D Em A7");
				out.close();
			} catch (IOException e) {
				CrashReporter.logException(e);
			}
		}
		return Uri.fromFile(chordsFile);
	}

	static ChordSymbol[] loadChords() {

		return loadChords(getChordsFileUri());
	}

	private void saveChords() {

		try {
			// Overwrites the file with the table's chords in table order, each formatted and
			// followed by a space.
			PrintWriter out = new PrintWriter(chordsFile);
			for (ChordSymbol chord : chordTable.getChords()) {
				out.write(chord.format(true) + " ");
			}
			out.close();
		} catch (FileNotFoundException e) {
			CrashReporter.logException(e);
		}
	}

	@Override
	public void onChordSelected(ChordTable chordTable, ChordSymbol chord, int prevIndex, int nextIndex) {

		super.onChordSelected(chordTable, chord, prevIndex, nextIndex);
		// In move mode the tap that just happened picks the destination, and the chord selected
		// before it moves from prevIndex to nextIndex.
		if (pendingAction == ViewIds.moveChord) {
			// The mode must be cleared first: setSelectedChordIndex below performs a click that
			// re-enters this method, and with the mode still set it would move the chord again.
			pendingAction = -1;
			ChordSymbol[] chords = chordTable.getChords();
			CommonUtils.moveElement(chords, prevIndex, nextIndex);
			// setChords resets the table's selection to -1, so the moved chord is reselected at
			// its new index afterwards.
			chordTable.setChords(chords);
			saveChords();
			chordTable.setSelectedChordIndex(nextIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		ChordSymbol[] chords = chordTable.getChords();
		String chordName = intent.getStringExtra("CHORD");
		// The picker's result is applied according to the menu action that launched it, and the
		// chord name comes from the CHORD extra.
		if (pendingAction == ViewIds.newChord) {
			int prevLength = chords.length;
			// Example: three chords grow to four, and the new chord at index 3 becomes selected.
			ChordSymbol[] newChords = new ChordSymbol[prevLength + 1];
			System.arraycopy(chords, 0, newChords, 0, chords.length);
			newChords[prevLength] = new ChordSymbol(chordName);
			chordTable.setChords(newChords);
			chordTable.setSelectedChordIndex(prevLength);
			saveChords();
			// Move and delete depend on the chord count, so the menu's enabled states are
			// recomputed.
			invalidateOptionsMenu();
		} else if (pendingAction == ViewIds.editChord) {
			int selectedIndex = chordTable.getSelectedChordIndex();
			// Replaces the chord at the selection that was current when edit was chosen, then
			// reselects it after the rebuild.
			chords[selectedIndex] = new ChordSymbol(chordName);
			chordTable.setChords(chords);
			chordTable.setSelectedChordIndex(selectedIndex);
			saveChords();
		}
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The button layout must be set before setChords, because setChords inflates its buttons
		// from it.
		chordTable.setButtonLayout(LayoutIds.customChordButton);
		chordTable.setChords(loadChords());
		// Selecting the first chord enables edit, move and delete; on an empty list this does
		// nothing because the index is out of bounds.
		chordTable.setSelectedChordIndex(0);
		AndroidUtils.setupActionBar(this, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(MenuIds.customChords, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		// Both gate checks run before pendingAction is assigned, so a blocked choice leaves the
		// previous mode unchanged.
		if (BaseApplication.isComputerBildDistributor() && !PromoCodeUtils.isPromoActivated(this)) {
			showDialog(9);
			return super.onOptionsItemSelected(item);
		}
		boolean distributedVersion = BaseApplication.isComputerBildDistributor() || BaseApplication.isMainPackage();
		if (!distributedVersion) {
			showDialog(5);
			return super.onOptionsItemSelected(item);
		}

		pendingAction = item.getItemId();
		if (pendingAction == ViewIds.newChord) {
			Toast.makeText(this, StringIds.newChordHint, Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(this, AllChordEditActivity.class), 0);
			return true;
		}

		final ChordSymbol[] chords = chordTable.getChords();
		// Every action past this point needs a chord, so an empty table is logged and the choice
		// is ignored.
		if (chords.length == 0) {
			CrashReporter.logException(new RuntimeException());
			return false;
		}
		if (pendingAction == ViewIds.editChord) {
			Toast.makeText(this, StringIds.editChordHint, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, AllChordEditActivity.class);
			intent.putExtra("CHORD", chords[chordTable.getSelectedChordIndex()].format(true));
			startActivityForResult(intent, 0);
			return true;
		}
		if (pendingAction == ViewIds.moveChord) {
			String message = getString(StringIds.moveChordHint) + "\n" + getString(StringIds.moveChordHintDetail);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (pendingAction == ViewIds.deleteChord) {
			// Copies the chords before and after the selected one into an array one shorter.
			// Example: with 4 chords and index 1 deleted, old indexes 0, 2 and 3 become 0, 1 and
			// 2, and index 1 stays selected; deleting index 3 selects index 2 instead.
			ChordSymbol[] newChords = new ChordSymbol[chords.length - 1];
			int selectedIndex = chordTable.getSelectedChordIndex();
			System.arraycopy(chords, 0, newChords, 0, selectedIndex);
			System.arraycopy(chords, selectedIndex + 1, newChords, selectedIndex, newChords.length - selectedIndex);
			chordTable.setChords(newChords);
			chordTable.setSelectedChordIndex(selectedIndex == newChords.length ? selectedIndex - 1: selectedIndex);
			saveChords();
			invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Enables or disables the menu items depending on the current chord table status. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		int selectedIndex = chordTable.getSelectedChordIndex();
		boolean anyChordSelected = selectedIndex >= 0;
		// Move and delete also require at least two chords, so deleting can never empty the list.
		menu.findItem(ViewIds.editChord).setEnabled(anyChordSelected);
		menu.findItem(ViewIds.moveChord).setEnabled(anyChordSelected && chordTable.getChords().length > 1);
		menu.findItem(ViewIds.deleteChord).setEnabled(anyChordSelected && chordTable.getChords().length > 1);
		return true;
	}
}
