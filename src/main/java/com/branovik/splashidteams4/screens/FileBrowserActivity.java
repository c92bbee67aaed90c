/*
 * A folder picker. showFolder makes the given folder current, shows its path and lists its visible
 * subfolders sorted without regard to case, with ".." first when a parent exists. Tapping a row
 * calls showFolder for the parent or the child. The button returns the current folder's absolute
 * path in "filepath" with RESULT_OK.
 */
package com.branovik.splashidteams4.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.teamsid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder picker. Starts in the "path" extra, lists the folders of the current one ("..", the
 * parent, first); a tap opens a folder and the button returns the current folder as "filepath".
 * "select_folder" asks for a folder, the only mode the callers use.
 */
public class FileBrowserActivity extends BaseActivity {
	File currentFolder;
	ArrayList<String> folderNames = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		String path = getIntent().getStringExtra("path");
		// Without a "path" extra the browser starts at the filesystem root.
		currentFolder = new File(path != null ? path : "/");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folderNames);
		ListView listView = (ListView) findViewById(R.id.lv_folders);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = folderNames.get(position);
				// ".." is only listed when getParentFile is non-null, so the parent passed here
				// always exists as a File.
				showFolder(name.equals("..") ? currentFolder.getParentFile() : new File(currentFolder, name));
			}
		});
		findViewById(R.id.btn_select_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The current folder is returned as it stands; nothing checks that it is writable.
				result.putExtra("filepath", currentFolder.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		showFolder(currentFolder);
	}

	void showFolder(File folder) {
		// Set before listing, so the button always returns the folder on screen.
		currentFolder = folder;
		((TextView) findViewById(R.id.tv_current_path)).setText(folder.getAbsolutePath());
		folderNames.clear();
		// listFiles returns null when the folder cannot be read or is not a directory; the list
		// then holds only "..", if anything.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// Plain files and hidden folders are left out.
				if (file.isDirectory() && !file.isHidden())
					folderNames.add(file.getName());
			}
		}
		// Sorting before ".." is inserted keeps ".." first. Example: "b", "A", "c" become "..",
		// "A", "b", "c".
		Collections.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
		if (folder.getParentFile() != null)
			folderNames.add(0, "..");
		// The adapter wraps folderNames directly, so it only needs telling that the list changed.
		adapter.notifyDataSetChanged();
	}
}
