/*
 * Opens a chosen song file for playback from a file-browser screen, then saves the file's parent
 * directory under the song-directory preference and closes. Directory entries are left to the
 * superclass, and the action bar's home item also closes the screen.
 */
package fr.belrebex.jimi.lib;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import app.main.FileBrowserActivity;
import fr.belrebex.lib.AndroidUtils;

import java.io.File;

public class SongFileActivity extends FileBrowserActivity {
	@Override
	protected void onEntrySelected(final int position, final File file) {
		super.onEntrySelected(position, file);
		// A directory returns here, so only a regular file starts playback, updates the preference
		// and closes the screen.
		if (file.isDirectory()) {
			return;
		}

		BasePlayActivity.openSongPlay(SongFileActivity.this, Uri.fromFile(file), file.getName());

		PreferenceStore.setString(StringIds.prefSongDirectory, file.getParentFile().getAbsolutePath());

		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidUtils.setupActionBar(this, StringIds.songFileTitle);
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
}
