// Stand-in for aFileChooser's FileChooserActivity: a plain list of a folder's entries to walk folders and pick a file or folder.
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folder given as the intent's data (else external storage). Tapping a folder enters
 * it. Tapping a file returns its Uri, unless the list was opened to browse ("DISPLAY_FOLDER",
 * "DISPLAY_FOLDER_FROM_ROOT") or to pick a folder ("FOLDER_PICKER"), which offers a first row
 * that returns the current folder's Uri. "DISPLAY_FOLDER" keeps the user inside the given folder.
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {

	private final List<File> rows = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private File dir;
	private File top;
	private boolean picker;
	private boolean display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		picker = intent.getBooleanExtra("FOLDER_PICKER", false);
		boolean fromRoot = intent.getBooleanExtra("DISPLAY_FOLDER_FROM_ROOT", false);
		display = fromRoot || intent.getBooleanExtra("DISPLAY_FOLDER", false);
		File start = FileUtils.getFile(intent.getData());
		if (start == null) {
			start = Environment.getExternalStorageDirectory();
		}
		top = display && !fromRoot ? start : null;

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		show(start);
	}

	private void show(File folder) {
		dir = folder;
		setTitle(folder.getAbsolutePath());
		rows.clear();
		adapter.clear();
		if (picker) {
			add(null, "Select this folder");
		}
		if (!folder.equals(top) && folder.getParentFile() != null) {
			add(folder.getParentFile(), "..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				add(f, f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
	}

	private void add(File file, String label) {
		rows.add(file);
		adapter.add(label);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = rows.get(position);
		if (file == null) {
			finishWith(dir);
		} else if (file.isDirectory()) {
			show(file);
		} else if (!picker && !display) {
			finishWith(file);
		}
	}

	private void finishWith(File file) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}
}
