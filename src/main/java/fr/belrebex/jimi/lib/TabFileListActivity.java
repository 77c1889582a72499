/*
 * Tab-file browser built on FileListActivity. Clicking a plain file opens it as a stream, loads it
 * through TabManager, stores its parent directory as a preference and returns RESULT_OK. Each row
 * that has rename and delete buttons gets listeners for its position. Dialog ids are 1 for errors,
 * 2 for rating, 3 for rename and 4 for delete. onCreateDialog builds each dialog once, and
 * onPrepareDialog refreshes its text before every showing.
 */
package fr.belrebex.jimi.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.belrebex.util.FileListActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class TabFileListActivity extends FileListActivity {
    EditText nameInput;
    /**
     * Stays -1 until openEntry records a click, which it does for directories and files alike;
     * dialogs 3 and 4 read the file at this index.
     */
    int selectedIndex = -1;
    /**
     * Holds the message of the last FileNotFoundException, because dialog 1 is reused and
     * onPrepareDialog must copy in the current text.
     */
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single EditText is given to dialog 3 as its view, so onPrepareDialog can refill the
        // same instance with the selected file name.
        nameInput = new EditText(this);
        // Inside the app's private files the user may not leave the directory
        if (getCurrentDirectory().getAbsolutePath().startsWith(getFilesDir().getAbsolutePath())) {
            disableNavigation();
            Toast.makeText(this, StringIds.internal_files_notice, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected final void openEntry(int position, File entry) {
        // The superclass handles directory navigation first, unless navigation was disabled in
        // onCreate.
        super.openEntry(position, entry);
        selectedIndex = position;
        if (!entry.isDirectory()) {
        	try {
	            Player.getInstance().stop();
            	FileInputStream in = new FileInputStream(entry);
	            TabManager.load(this, in, entry.getName());
	            // Runs only after the stream opened and load returned, so a missing file leaves
	            // the stored directory unchanged.
	            AppInitializer.setPreference(StringIds.last_directory_key, entry.getParentFile().getAbsolutePath());
	            setResult(RESULT_OK);
			} catch (FileNotFoundException e) {
				errorMessage = e.getMessage();
				// Dialog 1 is created on its first showing; before each showing, onPrepareDialog
				// replaces its text with errorMessage.
				showDialog(1);
			}
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	switch (id) {
        	case 1:
        		builder.setTitle(StringIds.error_title);
        		builder.setIcon(android.R.drawable.ic_dialog_alert);
        		// Sets an empty message at creation so the dialog has a message area that
        		// onPrepareDialog can fill later.
        		builder.setMessage("");
        		builder.setPositiveButton(StringIds.ok, null);
    			dialog = builder.create();
				break;
        	case 2:
        		dialog = GuitarApplication.createRateDialog(new AlertDialog.Builder(this));
        		break;
            case 3:
                builder.setTitle(StringIds.rename_title);
                builder.setIcon(SuggestionIconRes.ic_rename);
                builder.setView(nameInput);
                builder.setPositiveButton(StringIds.ok, new RenameConfirmListener(this));
                builder.setNegativeButton(StringIds.cancel, null);
                dialog = builder.create();
        		break;
            case 4:
                builder.setTitle(StringIds.delete_title);
                builder.setIcon(SuggestionIconRes.ic_delete);
                builder.setMessage("");
                builder.setPositiveButton(StringIds.ok, new DeleteConfirmListener(this));
                builder.setNegativeButton(StringIds.cancel, null);
                dialog = builder.create();
                break;
        }
		// Any id other than 1 to 4 yields null.
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 1:
				((AlertDialog)dialog).setMessage(errorMessage);
				break;
			case 3:
				nameInput.setText(getFile(selectedIndex).getName());
				break;
			case 4:
				((AlertDialog)dialog).setMessage(getFile(selectedIndex).getName());
				break;
		}
	}
	
    @Override
    protected final int getItemLayout(File entry) {
        // Directories use the generic row layout, and files use the tab layout.
        return entry.isDirectory() ? Themes.file_list_item : Themes.tab_file_list_item;
    }

    @Override
    protected final void setupItemView(int position, View entryView) {
        Button b = (Button) entryView.findViewById(MenuItemRes.rename_button);
        Button d = (Button) entryView.findViewById(MenuItemRes.delete_button);
        // Rows whose layout lacks either button get no listeners.
        if (b == null || d == null) {
            return;
        }
        b.setOnClickListener(new RenameClickListener(this, position));
        d.setOnClickListener(new DeleteClickListener(this, position));
    }
}
