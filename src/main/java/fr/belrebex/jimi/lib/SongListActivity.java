/*
 * Lists the songs a user can open, all addressed by one flat position index: first the sorted file
 * names in the songs directory, then ten built-in songs, then ten holiday songs during the holiday
 * season. The inner adapter maps each position to a URI and a row view. Tapping a row opens
 * playback for that URI and closes the list. The rename and delete buttons on user rows record the
 * row in selectedPosition and show a dialog. onPrepareDialog fills in that row's file name, and
 * the dialog's OK action renames or deletes the file and reloads the adapter.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.main.CommonUtils;
import fr.belrebex.lib.AndroidUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import app.main.LayoutIds;
import app.main.ColorIds;

public class SongListActivity extends ListActivity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_RENAME = 1;
	private static final int DIALOG_CONFIRM_DELETE = 2;

	/**
	 * Parallel to builtInTitles: index i of one pairs with index i of the other, so both arrays
	 * must keep the same order and length.
	 */
	private static final int[] builtInSongs = {
		RawIds.builtInSong1,
		RawIds.builtInSong2,
		RawIds.builtInSong3,
		RawIds.builtInSong4,
		RawIds.builtInSong5,
		RawIds.builtInSong6,
		RawIds.builtInSong7,
		RawIds.builtInSong8,
		RawIds.builtInSong9,
		RawIds.builtInSong10,
	};

	private static final int[] builtInTitles = {
		StringIds.builtInTitle1,
		StringIds.builtInTitle2,
		StringIds.builtInTitle3,
		StringIds.builtInTitle4,
		StringIds.builtInTitle5,
		StringIds.builtInTitle6,
		StringIds.builtInTitle7,
		StringIds.builtInTitle8,
		StringIds.builtInTitle9,
		StringIds.builtInTitle10,
	};

	/**
	 * Paired with holidayTitles in the same index-for-index way as the built-in arrays.
	 */
	private static final int[] holidaySongs = {
		RawIds.holidaySong1,
		RawIds.holidaySong2,
		RawIds.holidaySong3,
		RawIds.holidaySong4,
		RawIds.holidaySong5,
		RawIds.holidaySong6,
		RawIds.holidaySong7,
		RawIds.holidaySong8,
		RawIds.holidaySong9,
		RawIds.holidaySong10,
	};

	private static final int[] holidayTitles = {
		StringIds.holidayTitle1,
		StringIds.holidayTitle2,
		StringIds.holidayTitle3,
		StringIds.holidayTitle4,
		StringIds.holidayTitle5,
		StringIds.holidayTitle6,
		StringIds.holidayTitle7,
		StringIds.holidayTitle8,
		StringIds.holidayTitle9,
		StringIds.holidayTitle10,
	};

	/**
	 * Adapter position of the row last tapped or whose button was pressed; the dialog callbacks
	 * read it to find the file to act on.
	 */
	private int selectedPosition;

	/**
	 * One field reused by the rename dialog; it is created in onCreate, before any dialog is
	 * built, and refilled by onPrepareDialog before each showing.
	 */
	private EditText renameField;

	/**
	 * Uses the same android.resource URI form as getItem, pointing at the fifth built-in song.
	 */
	static Uri getDefaultSongUri() {
		return Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + RawIds.builtInSong5);
	}

	private boolean isHolidaySeason() {
		Calendar cal = Calendar.getInstance();

		// True for all of December and for January 1 to 7: January 7 gives DATE 7 < 8, January 8
		// does not. Because && binds tighter than ||, the date limit applies only to January.
		return cal.get(Calendar.MONTH) == Calendar.DECEMBER || cal.get(Calendar.MONTH) == Calendar.JANUARY && cal.get(Calendar.DATE) < 8;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		renameField = new EditText(this);
		setListAdapter(new SongAdapter());
		getListView().setTextFilterEnabled(true);

		AndroidUtils.setupActionBar(this, StringIds.songListTitle);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Read once when the dialog is built, and captured by both OK listeners to choose the
		// songs directory.
		final boolean useExternal = PreferenceStore.getBoolean(StringIds.prefExternalStorage);

		switch(id) {
		case DIALOG_RENAME:
			builder.setTitle(StringIds.renameTitle);
			builder.setIcon(DrawableIds.renameIcon);
			builder.setView(renameField);
			builder.setPositiveButton(StringIds.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Uri source = (Uri)getListAdapter().getItem(selectedPosition);
					// Only the last path segment of the item URI is kept, and the file is rebuilt
					// inside the songs directory; user rows have URIs from that directory.
					File sourceFile = new File(ChordSheet.getSongsDir(useExternal), source.getLastPathSegment());
					// The typed name passes through toSafeFileName before it becomes the new file
					// name.
					File destFile = new File(ChordSheet.getSongsDir(useExternal), CommonUtils.toSafeFileName(renameField.getText().toString()));

					// The adapter overrides notifyDataSetChanged to reread the directory, so the
					// list picks up the new name.
					sourceFile.renameTo(destFile);
					((SongAdapter)getListAdapter()).notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(StringIds.cancel, null);
			break;

		case DIALOG_CONFIRM_DELETE:
			builder.setTitle(StringIds.deleteTitle);
			builder.setIcon(DrawableIds.deleteIcon);
			builder.setMessage("");
			builder.setPositiveButton(StringIds.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Uri source = (Uri)getListAdapter().getItem(selectedPosition);
					File sourceFile = new File(ChordSheet.getSongsDir(useExternal), source.getLastPathSegment());

					// As after a rename, the adapter rereads the directory, so the deleted file's
					// row disappears.
					sourceFile.delete();
					((SongAdapter)getListAdapter()).notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(StringIds.cancel, null);
			break;

		default:
			return null;
		}

		return builder.create();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		selectedPosition = position;

		// The title argument is null here, while the file browser passes the file name.
		BasePlayActivity.openSongPlay(SongListActivity.this, (Uri)getListAdapter().getItem(selectedPosition), null);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// onCreateDialog builds each dialog once, but onPrepareDialog runs before every showing,
		// so the per-file text is set here from selectedPosition.
		Uri source = (Uri)getListAdapter().getItem(selectedPosition);
		final String filename = source.getLastPathSegment();

		switch(id) {
		case DIALOG_RENAME:
			renameField.setText(filename);
			break;

		case DIALOG_CONFIRM_DELETE:
			((AlertDialog)dialog).setMessage(filename);
			break;
		}
	}

	private class SongAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater inflater;
		private String[] fileNames;

		/**
		 * list() yields null when the directory cannot be listed; an empty array then keeps every
		 * length calculation valid. Sorting gives the alphabetical order that positions rely on
		 * between calls.
		 */
		private void loadFileNames() {
			fileNames = ChordSheet.getSongsDir(PreferenceStore.getBoolean(StringIds.prefExternalStorage)).list();
			if (fileNames == null) {
				fileNames = new String[0];
			} else {
				Arrays.sort(fileNames);
			}
		}

		private SongAdapter() {
			inflater = LayoutInflater.from(SongListActivity.this);
			loadFileNames();
		}

		@Override
		public int getCount() {
			// Example: 3 files give 13 rows outside the season and 23 inside it.
			return isHolidaySeason() ? fileNames.length + builtInSongs.length + holidaySongs.length : fileNames.length + builtInSongs.length;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public Object getItem(final int position) {
			// Positions fall into three ranges in order. With 3 files, position 2 is the last
			// file, 5 is builtInSongs[2], and 14 is holidaySongs[1] (14 - 3 - 10).
			if (position < fileNames.length) {
				return Uri.fromFile(new File(ChordSheet.getSongsDir(PreferenceStore.getBoolean(StringIds.prefExternalStorage)), fileNames[position]));
			}

			if (position < fileNames.length + builtInSongs.length) {
				return Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + builtInSongs[position - fileNames.length]);
			} else {
				return Uri.parse("android.resource://" + BaseApplication.getContext().getPackageName() + "/" + holidaySongs[position - fileNames.length - builtInSongs.length]);
			}
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getItemViewType(final int position) {
			// Two view types keep user rows, which carry rename and delete buttons, from being
			// recycled as built-in rows, and the reverse; getViewTypeCount returns 2 to match.
			return position < fileNames.length ? 0 : 1;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;

			// The list hands back recycled views of this position's view type, so only a new view
			// needs to choose its layout.
			if (view == null) {
				if (position < fileNames.length) {
					view = inflater.inflate(LayoutIds.userSongRow, null);
				} else {
					view = inflater.inflate(LayoutIds.builtInSongRow, null);
				}
			}

			// Listeners are bound on every call because recycled rows show other positions
			if (position < fileNames.length) {
				ImageButton renameButton = (ImageButton)view.findViewById(ViewIds.renameButton);
				ImageButton deleteButton = (ImageButton)view.findViewById(ViewIds.deleteButton);

				renameButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						selectedPosition = position;
						showDialog(DIALOG_RENAME);
					}
				});
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						selectedPosition = position;
						showDialog(DIALOG_CONFIRM_DELETE);
					}
				});
			}

			TextView text = (TextView)view.findViewById(android.R.id.text1);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				text.setTextColor(getResources().getColor(android.R.color.system_neutral1_100));
			}

			if (position < fileNames.length) {
				text.setText(fileNames[position]);
			} else if (position < fileNames.length + builtInTitles.length) {
				text.setText(builtInTitles[position - fileNames.length]);
				view.setBackgroundColor(Color.DKGRAY);
			} else {
				text.setText(holidayTitles[position - fileNames.length - builtInTitles.length]);
				// Holiday rows get their own background colour, while built-in rows above get dark
				// gray.
				view.setBackgroundColor(getResources().getColor(ColorIds.holidayBackground));
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public void notifyDataSetChanged() {
			// Rereads the directory before notifying, so counts and positions reflect files that
			// were renamed or deleted.
			loadFileNames();
			super.notifyDataSetChanged();
		}
	}
}
