/*
 * A list screen that browses the file system one directory at a time. onCreate picks a starting
 * directory from the intent's data path, walking up to the nearest directory, or else from
 * external storage or the root, and installs a FileListAdapter for it. The adapter keeps the
 * current directory as entry 0, followed by its filtered children. Taps arrive in onEntrySelected,
 * which moves into a directory, or to the parent for entry 0. Subclasses can change row layouts,
 * decorate bound rows or turn off navigation.
 */
package app.main;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class FileBrowserActivity extends ListActivity {
    /**
     * Passed to listFiles but never assigned here, so it stays null and every child is listed.
     */
    private FileFilter fileFilter;
    /**
     * Read through isNavigationEnabled, which subclasses may override to stop onEntrySelected from
     * navigating.
     */
    private boolean navigationEnabled = true;

    /**
     * The returned id doubles as the recycled row's tag, so getView reinflates when the layout for
     * a position changes; the layout needs a TextView with id android.R.id.text1.
     */
    protected int getItemLayout(int position, File file) {
        return android.R.layout.simple_list_item_1;
    }

    public boolean isNavigationEnabled() {
        return this.navigationEnabled;
    }

    protected void onItemBound(int position, View view) {
    }

    protected void onEntrySelected(int index, File entry) {
        if (isNavigationEnabled()) {
            // the first entry is the current directory; selecting it goes up
            if (index == 0) {
                // At the root getParentFile returns null and loadDirectory ignores null, so the
                // list stays where it is.
                navigateTo(entry.getParentFile());
                return;
            }
            if (entry.isDirectory()) {
                navigateTo(entry);
            }
        }
    }

    /**
     * Reloads the adapter in place and scrolls back to the top entry.
     */
    public void navigateTo(File dir) {
        FileListAdapter adapter = (FileListAdapter) getListAdapter();
        adapter.loadDirectory(dir);
        setSelection(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri dataUri = getIntent().getData();
        File root;
        if (dataUri != null) {
            root = new File(dataUri.getPath());
            // A file path in the intent opens its containing directory, e.g. /sdcard/a/b.txt opens
            // /sdcard/a.
            while (!root.isDirectory()) {
                root = root.getParentFile();
            }
        } else {
            String storageState = Environment.getExternalStorageState();
            // Read-only mounted storage is still browsed; otherwise the listing starts at /.
            if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                root = Environment.getExternalStorageDirectory();
            } else {
                root = new File("/");
            }
        }
        setListAdapter(new FileListAdapter(root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        onEntrySelected(position, (File) getListAdapter().getItem(position));
    }

    private class FileListAdapter extends BaseAdapter {
        private List entries = new ArrayList();
        private LayoutInflater inflater;

        public FileListAdapter(File file) {
            this.inflater = (LayoutInflater) FileBrowserActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadDirectory(file);
        }

        /**
         * Entry 0 holds the current directory after every load, so reloading it rebuilds the list.
         */
        public void refresh() {
            if (this.entries != null && this.entries.size() != 0) {
                loadDirectory((File) this.entries.get(0));
            }
        }

        public void loadDirectory(File directory) {
            if (directory == null) {
                return;
            }
            if (!directory.isDirectory()) {
                throw new IllegalArgumentException("Not a directory: " + directory.getAbsolutePath());
            }
            this.entries.clear();
            this.entries.add(directory);
            // A null listing, as for an unreadable directory, leaves only the directory itself in
            // the list.
            if (directory.listFiles() != null) {
                this.entries.addAll(Arrays.asList(directory.listFiles(FileBrowserActivity.this.fileFilter)));
            }
            // current directory first, then subdirectories, then files, each by name
            Collections.sort(this.entries, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles((File) lhs, (File) rhs);
                }

                public int compareFiles(File file1, File file2) {
                    // Ties are broken with String.compareTo on names, so ordering is
                    // case-sensitive, e.g. "B" sorts before "a".
                    if (directory.equals(file1)) {
                        return -1;
                    }
                    if (directory.equals(file2)) {
                        return 1;
                    }
                    if (file1.isDirectory() && !file2.isDirectory()) {
                        return -1;
                    }
                    if (!file1.isDirectory() && file2.isDirectory()) {
                        return 1;
                    }
                    return file1.getName().compareTo(file2.getName());
                }
            });
            // Calls the BaseAdapter version directly, since this class's override calls refresh,
            // which calls loadDirectory again and would never end.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return this.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File entry = (File) getItem(position);
            int layout = FileBrowserActivity.this.getItemLayout(position, entry);
            // A recycled row is reused only if its tag matches the layout this position needs.
            if (convertView == null || ((Integer) convertView.getTag()).intValue() != layout) {
                convertView = this.inflater.inflate(layout, null);
                convertView.setTag(Integer.valueOf(layout));
            }
            FileBrowserActivity.this.onItemBound(position, convertView);
            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            // On that SDK level and newer the text takes a system neutral color; below it the
            // layout's own color stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                text.setTextColor(FileBrowserActivity.this.getResources().getColor(android.R.color.system_neutral1_100));
            }
            // Row 0 shows the full path on a dark gray background; other rows show only the name
            // on black.
            if (position == 0) {
                convertView.setBackgroundColor(0xff333333);
                text.setText(entry.getPath());
            } else {
                convertView.setBackgroundColor(Color.BLACK);
                if (entry.isDirectory()) {
                    text.setText(entry.getName());
                } else {
                    text.setText(entry.getName());
                }
            }
            return convertView;
        }

        /**
         * Outside notifyDataSetChanged calls rescan the current directory from disk rather than
         * only redrawing.
         */
        @Override
        public void notifyDataSetChanged() {
            refresh();
        }
    }
}
