/*
 * Drives StorageVolumes and MainActivity through Robolectric by adding volumes to the shadow
 * StorageManager and setting the shadow external storage state. The tests expect unmounted volumes
 * to be dropped and labels to come from the last path segment. They expect the true flag to give
 * only external storage, and a fallback that runs mount when no StorageManager is available.
 */
package com.fenlerel.msdict.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageVolumesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void addVolume(String path, String state) {
		StorageManager storageManager = context.getSystemService(StorageManager.class);
		shadowOf(storageManager).addStorageVolume(
				new StorageVolumeBuilder(path, new File(path), "", Process.myUserHandle(), state).build());
	}

	@Test
	public void mainActivityListsMountedVolumes() {
		addVolume("/storage/usb_disk", Environment.MEDIA_MOUNTED);
		addVolume("/storage/old_card", Environment.MEDIA_UNMOUNTED);
		addVolume("/storage/sd_card", Environment.MEDIA_MOUNTED_READ_ONLY);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		ListAdapter rows = ((ListView) content.getChildAt(0)).getAdapter();

		// Three volumes were added but the unmounted one is left out, while the read-only one
		// still counts, in the order added.
		assertEquals(2, rows.getCount());
		assertEquals("Usb disk\n/storage/usb_disk", rows.getItem(0));
		assertEquals("Sd card\n/storage/sd_card", rows.getItem(1));
	}

	@Test
	public void updateMountInfoListsOnlyExternalStorage() {
		addVolume("/storage/usb_disk", Environment.MEDIA_MOUNTED);
		// With true, the result should hold only the external storage path, not the added usb
		// volume, and it should be empty once that state is unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ArrayList<String> volumes = StorageVolumes.listStorageVolumes(context, true);
		assertEquals(1, volumes.size());
		assertEquals("External storage", StorageVolumes.getVolumeLabel(volumes.get(0)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, StorageVolumes.listStorageVolumes(context, true).size());
	}

	/**
	 * The timeout turns a hang while the mount output is read into a test failure.
	 */
	@Test(timeout = 60000)
	public void fallbackReadsMountOutput() {
		// Read-only external storage still heads the list, as the check on volumes.get(0) shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Returning null for the storage service forces the fallback that reads mount output.
		Context noStorageManager = new ContextWrapper(context) {
			@Override
			public Object getSystemService(String name) {
				return Context.STORAGE_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		};

		// src/test/bin/mount is first on the tests' PATH, and writes more than a pipe holds
		ArrayList<String> volumes = StorageVolumes.listStorageVolumes(noStorageManager, false);
		// subList(1, ...) skips the external storage entry at index zero.
		assertEquals(Arrays.asList("/storage/sdcard1", "/mnt/usb_disk", "/Removable/MicroSD"),
				volumes.subList(1, volumes.size()));
		assertEquals("External storage", StorageVolumes.getVolumeLabel(volumes.get(0)));
		assertEquals("Usb disk", StorageVolumes.getVolumeLabel("/mnt/usb_disk"));
		assertEquals("MicroSD", StorageVolumes.getVolumeLabel("/Removable/MicroSD"));
	}

	@Test
	public void labelOfUnlistedPathComesFromItsName() {
		// A path never added as a volume still gets a label, so usb_storage becomes Usb storage.
		assertEquals("Usb storage", StorageVolumes.getVolumeLabel("/mnt/usb_storage"));
	}
}
