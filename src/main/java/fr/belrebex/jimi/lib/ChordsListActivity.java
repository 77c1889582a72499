/*
 * Shows the available chord lists and saves the one the user picks as a URI string in the chord
 * list preference, then closes. The adapter serves two fixed rows, all chords and the custom
 * chords file, followed by one row per bundled list resource. It ticks whichever row's URI matches
 * the stored preference. isLockedItem decides from build and promo state which bundled rows are
 * styled as locked, and clicking a locked row opens a promo or about dialog instead of saving. A
 * menu action switches to the custom chord editor.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import fr.belrebex.lib.AndroidUtils;
import app.main.CommonUtils;
import app.main.PromoCodeUtils;
import app.main.LayoutIds;

/** Lets the user pick a chord list. */
public class ChordsListActivity extends ListActivity {

	/** List adapter. */
	private class ChordListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private ChordListAdapter() {

			this.inflater = LayoutInflater.from(ChordsListActivity.this);
		}

		@Override
		public int getCount() {

			// Two fixed rows come before the bundled lists, so the 14 resources give 16 rows.
			return chordResIds.length + 2;
		}

		@Override
		public Object getItem(int position) {

			// Positions map as 0 to all chords, 1 to the custom file and n to chordResIds[n - 2];
			// for example position 4 reads chordResIds[2].
			if (position == 0) return allChordsUri;
			// Asking for this row creates the custom chords file with its default content if it
			// does not exist yet.
			if (position == 1) return CustomChordsActivity.getChordsFileUri();
			return getResourceUri(chordResIds[position - 2]);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@SuppressWarnings("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every style property below is set on every branch to overwrite
			// whatever the previous position left behind.
			CheckedTextView checkbox = (CheckedTextView)convertView;
			if (checkbox == null) {
				checkbox = (CheckedTextView)inflater.inflate(LayoutIds.chordListItem, null);
			}

			boolean locked = false;
			if (position == 0) {
				checkbox.setText(getResources().getString(StringIds.allChords));
				checkbox.setBackgroundColor(Color.GRAY);
			} else if (position == 1) {
				checkbox.setText(getResources().getString(StringIds.customChords));
				checkbox.setBackgroundColor(Color.DKGRAY);
			} else {
				checkbox.setText(chordNameIds[position - 2]);
				checkbox.setBackgroundColor(Color.BLACK);
				// Only bundled rows can be locked; the two fixed rows always keep the normal
				// style.
				locked = isLockedItem(position);
			}
			if (locked) {
				checkbox.setTypeface(null, Typeface.ITALIC);
				checkbox.setTextColor(Color.GRAY);
			} else {
				checkbox.setTypeface(null, Typeface.NORMAL);
				checkbox.setTextColor(Color.WHITE);
			}

			boolean checked = false;
			// A row is ticked when its URI string equals the saved preference, which
			// onListItemClick writes in the same form; with no saved value no row is ticked.
			String currentUri = PreferenceStore.getString(StringIds.prefChordList);
			if (currentUri != null && currentUri.equals(getItem(position).toString())) {
				checked = true;
			}
			checkbox.setChecked(checked);
			return checkbox;
		}
	}

	/** Constant for the all chords URI. */
	static final Uri allChordsUri = Uri.parse("all_chords");

	/** Positions of the chord lists which are never locked. */
	private static final int[] presetIndexes;

	/** List of string ids for chord list names. */
	private static final int[] chordNameIds;

	/** List of resource ids for the chord lists. */
	private static final int[] chordResIds = {
		ChordResIds.chordList1, ChordResIds.chordList2,
		ChordResIds.chordList3, ChordResIds.chordList4, ChordResIds.chordList5, ChordResIds.chordList6,
		ChordResIds.chordList7, ChordResIds.chordList8,
		ChordResIds.chordList9, ChordResIds.chordList10,
		ChordResIds.chordList11, ChordResIds.chordList12,
		ChordResIds.chordList13, ChordResIds.chordList14,
	};

	static {
		// These names must stay index-aligned with chordResIds, because getView shows
		// chordNameIds[position - 2] for the list at chordResIds[position - 2].
		chordNameIds = new int[] {
				StringIds.chordListName1, StringIds.chordListName2,
				StringIds.chordListName3, StringIds.chordListName4, StringIds.chordListName5, StringIds.chordListName6,
				StringIds.chordListName7, StringIds.chordListName8,
				StringIds.chordListName9, StringIds.chordListName10,
				StringIds.chordListName11, StringIds.chordListName12,
				StringIds.chordListName13, StringIds.chordListName14,
		};
		// Stores each preset's index within chordResIds rather than a fixed number, so
		// isLockedItem can compare it with position - 2 and the indexes stay right if chordResIds
		// is reordered.
		presetIndexes = new int[] {
				CommonUtils.arrayAsList(chordResIds).indexOf(ChordResIds.chordList1),
				CommonUtils.arrayAsList(chordResIds).indexOf(ChordResIds.chordList3),
				CommonUtils.arrayAsList(chordResIds).indexOf(ChordResIds.chordList7),
				CommonUtils.arrayAsList(chordResIds).indexOf(ChordResIds.chordList8),
		};
	}

	/** Creates a resource URI for the given resource id. */
	static Uri getResourceUri(int resId) {

		// Builds a package-scoped resource URI from the numeric id; its string form is what
		// onListItemClick saves and getView compares.
		return Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + resId);
	}

	/** Returns true if the item display name should be displayed with lock style. */
	private boolean isLockedItem(int position) {

		boolean distributedVersion = BaseApplication.isComputerBildDistributor() || BaseApplication.isMainPackage();
		boolean promoNotActivated = BaseApplication.isComputerBildDistributor() && !PromoCodeUtils.isPromoActivated(this);
		// A row is locked when the build is neither the distributor nor the main package, or when
		// it is the distributor build without an activated promo code, and then only for bundled
		// rows whose index is not a preset. Example: on such a build position 3 maps to index 1;
		// if that index is not in presetIndexes, the row is locked.
		if (!distributedVersion || promoNotActivated) {
			if (position >= 2 && !CommonUtils.arrayAsList(presetIndexes).contains(position - 2)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setListAdapter(new ChordListAdapter());
		AndroidUtils.setupActionBar(this, StringIds.chordListsTitle);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			// Dialog 2 is requested for locked rows while the promo is not activated, and dialog 1
			// for the other locked rows.
			case 2: return PromoCodeUtils.createPromoDialog(this);
			case 1: return BaseApplication.buildAboutDialog(this, builder);
			default: return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 1 is matched in onOptionsItemSelected to open the custom chord editor.
		MenuItem addCustomChord = menu.add(0, 1, 0, StringIds.customChordsMenu);
		addCustomChord.setIcon(DrawableIds.customChordsIcon);
		addCustomChord.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {

		// A locked row never changes the preference; the promo dialog is offered when a promo code
		// applies, otherwise the about dialog.
		if (isLockedItem(position)) {
			if (BaseApplication.isComputerBildDistributor() && !PromoCodeUtils.isPromoActivated(this)) {
				showDialog(2);
			} else {
				showDialog(1);
			}
			return;
		}
		Uri uri = (Uri)listView.getAdapter().getItem(position);
		// The saved string is what the next getView compares against; the activity then closes.
		PreferenceStore.setString(StringIds.prefChordList, uri.toString());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			case 1: {
				// This list is finished as the editor opens, so it does not stay underneath the
				// editor.
				startActivity(new Intent(this, CustomChordsActivity.class));
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
}
