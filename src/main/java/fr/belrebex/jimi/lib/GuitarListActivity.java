/*
 * Shows every guitar skin in a two-column grid and lets the user pick one. CatalogAdapter lists
 * the registry's named skins first and its path-based skins after them, and it highlights
 * whichever entry matches the stored skin preference. Tapping a new skin saves it, reloads the
 * skin in the background behind a loading dialog, then closes the screen. The adapter refreshes
 * the registry whenever it is invalidated, which happens on each pause.
 */
package fr.belrebex.jimi.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.belrebex.lib.AndroidUtils;
import app.main.CommonUtils;
import app.main.LayoutIds;

public class GuitarListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Position space is split in two: indices below getNameCount() map to names, the rest map to
	 * paths offset by that count. With 3 names and 2 paths, getCount() is 5 and position 4
	 * resolves to getPath(1).
	 */
	private class CatalogAdapter extends BaseAdapter {

		private GuitarSkinRegistry catalog = GuitarSkinRegistry.getInstance(GuitarListActivity.this);

		@Override
		public int getCount() {
			return catalog.getNameCount() + catalog.getCount();
		}

		@Override
		public Object getItem(int position) {
			if (position < catalog.getNameCount()) {
				return catalog.getName(position);
			} else {
				return catalog.getPath(position - catalog.getNameCount());
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Recycled rows are reused as they are, so the label, preview and background below
			// must all be reset for each position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(LayoutIds.skinItem, null);
			} else {
				view = convertView;
			}

			ImageView preview = (ImageView) view.findViewById(ViewIds.preview);
			TextView label = (TextView) view.findViewById(ViewIds.label);

			String skin;
			if (position < catalog.getNameCount()) {
				skin = catalog.getName(position);
			} else {
				skin = catalog.getPath(position - catalog.getNameCount());
			}
			label.setText(catalog.getDisplayName(skin));
			preview.setImageDrawable(catalog.loadPreview(GuitarListActivity.this, skin));
			
			// Only the entry equal to the stored skin preference gets the selected background;
			// every other row is set back to transparent so a reused view does not keep a stale
			// highlight.
			if (CommonUtils.equalsSafe(skin, PreferenceStore.getString(StringIds.prefSkinName))) {
				view.setBackgroundResource(DrawableIds.selectedBackground);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			view.setPadding(12, 12, 12, 12);
			
			return view;
		}

		/**
		 * Refreshes the registry after invalidating, so the next count and lookups reflect skins
		 * added or removed while the screen was away.
		 */
		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
			catalog.refresh();
		}
	}

	/**
	 * Serves both as the dialog id and as the menu item id, so one constant drives onCreateDialog,
	 * onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private static final int DIALOG_UPLOAD = 1;

	private GridView gridView;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_UPLOAD:
			return BaseApplication.buildAboutDialog(this, new AlertDialog.Builder(this));
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, DIALOG_UPLOAD, 0, StringIds.customGuitarTitle);
		item.setIcon(DrawableIds.menuIcon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
		final String skin = (String) parent.getItemAtPosition(position);
		// Picking the already-selected skin just closes the list with no reload.
		if (skin.equals(PreferenceStore.getString(StringIds.prefSkinName))) {
			finish();
		} else if (BaseApplication.isMainPackage()) {
			// The preference is saved first so the redraw highlights the new row and the
			// background reload picks up the new skin.
			PreferenceStore.setString(StringIds.prefSkinName, skin);
			((CatalogAdapter) this.gridView.getAdapter()).notifyDataSetChanged();
			final Dialog dialog = AndroidUtils.createLoadingDialog(GuitarListActivity.this);
			dialog.show();
			// Reload the selected skin off the UI thread, then close the list
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					GuitarSkin.reload();
					return null;
				}

				@Override
				protected void onPostExecute(Void params) {
					dialog.dismiss();
					finish();
				}
			}.execute();
		} else {
			// Outside the main package the choice is not stored; a dialog is shown instead.
			showDialog(DIALOG_UPLOAD);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DIALOG_UPLOAD:
			// Opens a web page in an external viewer through an ACTION_VIEW intent.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://music-app.example/guitar/custom")));
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The grid is built in code and used as the whole content view, with this activity
		// handling its item clicks.
		gridView = new GridView(this);
		gridView.setNumColumns(2);
		gridView.setAdapter(new CatalogAdapter());
		gridView.setOnItemClickListener(this);
		setContentView(gridView);
		AndroidUtils.setupActionBar(this, StringIds.guitarListTitle);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((CatalogAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
	}

	
}
