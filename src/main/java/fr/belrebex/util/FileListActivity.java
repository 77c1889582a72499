/*
 * Base list activity that browses directories through FileListAdapter. The start directory is the
 * intent's data path, else external storage when it is mounted (read-only included), else "/".
 * Clicks go to openEntry, which navigates unless disableNavigation has cleared clickable. Adapter
 * entry 0 is the current directory, so getCurrentDirectory reads it and position 0 leads to its
 * parent. Subclasses change file handling and rows through openEntry, getItemLayout and
 * setupItemView.
 */
package fr.belrebex.util;

import android.app.ListActivity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import fr.belrebex.jimi.lib.Themes;

import java.io.File;
import java.io.FileFilter;

public class FileListActivity extends ListActivity {
    FileFilter filter;

    /**
     * Only disableNavigation changes this, and nothing shown sets it back to true.
     */
    private boolean clickable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        File initialRootDir = null;
        if (data != null) {
            initialRootDir = new File(data.getPath());
        } else {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can read and (maybe) write
            	initialRootDir = Environment.getExternalStorageDirectory();
            } else {
                // Fall back to the file system root
            	initialRootDir = new File("/");
            }
        }
        BaseAdapter adapter = new FileListAdapter(this, initialRootDir);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        openEntry(position, (File) adapter.getItem(position));
    }

    protected void openEntry(int position, File entry) {
        if (clickable ) {
            // The first entry is the current directory and leads to its parent
            if (position == 0) {
                // For example, with /sdcard/tabs as entry 0, a click on position 0 moves to
                // /sdcard.
                navigateTo(entry.getParentFile());
            } else if (entry.isDirectory()) {
                navigateTo(entry);
            }
        }
    }

    public final BaseAdapter getAdapter() {
        return (BaseAdapter) getListAdapter();
    }

    public final File getCurrentDirectory() {
        FileListAdapter adapter = (FileListAdapter) getListAdapter();
        File result = null;
        // Returns null when the adapter has no entries yet.
        if (adapter.entries != null && adapter.entries.size() != 0) {
            result = (File) adapter.entries.get(0);
        }
        return result;
    }

    private void navigateTo(File directory) {
        FileListAdapter adapter = (FileListAdapter) getListAdapter();
        adapter.setDirectory(directory);
    }

    public final File getFile(int position) {
        return (File) getListAdapter().getItem(position);
    }

    protected int getItemLayout(File entry) {
        return Themes.file_list_item;
    }

    /**
     * Empty by default, so rows get no extra wiring unless a subclass adds it.
     */
    protected void setupItemView(int position, View entryView) {};
    public final void disableNavigation() {
        this.clickable = false;
    }
}
