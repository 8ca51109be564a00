/*
 * Builds a list screen from StorageVolumes.listStorageVolumes, called with false, and turns each
 * returned path into a two-line row of label and path.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.storage.StorageVolumes;

import java.util.ArrayList;

/**
 * Shows one row per mounted storage volume: its label, then its path.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> rows = new ArrayList<String>();

		for(String path : StorageVolumes.listStorageVolumes(this, false)) {
			rows.add(StorageVolumes.getVolumeLabel(path) + "\n" + path);
		}

		ListView list = new ListView(this);
		// simple_list_item_1 shows one text view per row, so the newline in each string splits the
		// label from the path.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}
}
