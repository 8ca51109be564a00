/*
 * Builds the list of mounted storage volume paths and keeps a path-to-VolumeInfo map that
 * getVolumeLabel reads. Unless updateMountInfo is set, listStorageVolumes first asks
 * StorageManager, through reflection on its volume list, for mounted volumes. When that query
 * returns null, it records the primary external directory if mounted and then scans the output of
 * the mount command for vfat, texfat and tntfs mounts. Each pass builds a fresh map and swaps it
 * into volumeMap, and that map and externalDir are static state guarded by the class lock.
 */
package com.fenlerel.msdict.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.msdict.viewer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageVolumes {

	/**
	 * Per-path record; label and path are always set, isExternal stays false for volumes taken
	 * from mount output, and removable falls back to true when the volume object gives no answer.
	 */
	static class VolumeInfo {
		public String label;
		public String path;
		public boolean removable;
		public boolean isExternal;
	}

	/**
	 * Absolute path of the primary external storage directory, filled lazily on first listing and
	 * compared with volume paths to mark isExternal and to skip it in mount output.
	 */
	private static String externalDir = null;
	/**
	 * Null until the first listing, so getVolumeLabel then derives labels from paths.
	 */
	private static Map<String, VolumeInfo> volumeMap = null;

	private static String getVolumeDescription(Context context, Object vol) {
		String str = null;

		try {
			Method descIdMethod = vol.getClass().getMethod("getDescriptionId");
			int descID = (Integer) descIdMethod.invoke(vol);
			str = context.getString(descID);
		} catch (Throwable e) {
		}

		if (str == null || str.length() == 0) {
			try {
				Method descMethod = vol.getClass().getMethod("getDescription");
				str = (String) descMethod.invoke(vol);
				if (str.startsWith("@")) {
					Resources sysResources = context.getResources();
					int id = sysResources.getIdentifier(str.substring(1), null, "android");
					if (id != 0)
						str = context.getString(id);
				}
			} catch (Throwable e) {
			}
		}

		return str;
	}

	private static String getVolumePath(Object vol) {
		String str = null;

		try {
			Method pathMethod = vol.getClass().getMethod("getPath");
			str = (String) pathMethod.invoke(vol);
		} catch (Throwable e) {
		}

		return str;
	}
	
	/**
	 * Checked in array order, so a line holding both /mnt/ and /storage/ yields the path at /mnt/
	 * even when /storage/ comes earlier.
	 */
	static final String mountPrefixes[] = {"/mnt/", "/Removable/", "/storage/"};
	
	public static String getVolumeLabel(String volumePath) {
		String lbl;

		synchronized(StorageVolumes.class) {
			if(volumeMap != null) {
				VolumeInfo info = volumeMap.get(volumePath);
				if(info != null) {
					return info.label;
				}
			}
		}

		// Without a known entry the label comes from the last path segment, e.g. "/storage/ext_sd"
		// gives "ext sd" and then "Ext sd".
		lbl = volumePath.substring(volumePath.lastIndexOf('/') + 1);
		lbl = lbl.replace('_', ' ').trim();
		lbl = 
			lbl.substring(0, 1).toUpperCase(Locale.ENGLISH) +
			lbl.substring(1);

		return lbl;
	}

	/**
	 * Returns null when StorageManager or its reflected volume list is unavailable, which makes
	 * listStorageVolumes fall back; otherwise it installs the new map and returns mounted paths in
	 * platform order. Callers must hold the class lock.
	 */
	private static ArrayList<String> queryStorageManagerVolumes(Context context) {
		ArrayList<String> volumes = null;
		Object[] vols;

		StorageManager storageManager = 
			(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		if (storageManager == null) {
			return null;
		}

		if(externalDir == null) {
			externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		vols = fetchVolumeArray(storageManager);

		if (vols == null)
			return null;

		volumes = new ArrayList<String>();
		Map<String, VolumeInfo> newVolumeMap = new HashMap<String, VolumeInfo>(vols.length + 5);

		for (int a = 0; a < vols.length; a++) {
			Object vol = vols[a];
			if (vol == null)
				continue;

			String path = getVolumePath(vol);
			String desc = getVolumeDescription(context, vol);
			boolean isMounted = isVolumeMounted(storageManager, path);
			// An empty platform label is replaced by a path-derived one only for mounted volumes
			// with a path, since only those are kept.
			if((desc == null || desc.length() == 0) && path != null && isMounted)
				desc = getVolumeLabel(path);

			if (path == null || desc == null || !isMounted)
				continue;

			VolumeInfo info = new VolumeInfo();
			info.label = desc;
			info.path = path;
			info.removable = isRemovableVolume(vol);
			info.isExternal = path.equals(externalDir);

			volumes.add(path);
			newVolumeMap.put(path, info);
		}

		volumeMap = newVolumeMap;

		return volumes;
	}

	public static ArrayList<String> listStorageVolumes(Context context, boolean updateMountInfo) {
		synchronized(StorageVolumes.class) {
			// With updateMountInfo true the platform query and the mount scan are both skipped, so
			// only the primary external directory can be listed.
			ArrayList<String> volumes = updateMountInfo ? null : queryStorageManagerVolumes(context);

			if(volumes == null) {
				volumes = new ArrayList<String>();
				Map<String, VolumeInfo> newVolumeMap = new HashMap<String, VolumeInfo>(1);

				if(externalDir == null) {
					externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				}

				String state = Environment.getExternalStorageState();

				if(state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					volumes.add(externalDir);

					VolumeInfo info = new VolumeInfo();
					info.path = externalDir;
					info.isExternal = true;
					info.label = context.getText(R.string.external_storage).toString();
					info.removable = true;
					newVolumeMap.put(externalDir, info);
				}

				// fall back to parsing the output of "mount"
				if(!updateMountInfo) {
					Process p = null;
					InputStream is = null;

					try {
						p = 
							new ProcessBuilder().
							command("mount").
							redirectErrorStream(true).
							start();

						is = p.getInputStream();

						// Output is read in full before waiting, so that "mount" never blocks on a
						// full pipe, and parsed only after "mount" has exited with status 0.
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						byte buffer[] = new byte[4096];
						int read = 0;

						while((read = is.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}

						if(p.waitFor() == 0) {
							InputStream lines = new ByteArrayInputStream(output.toByteArray());
							StringBuilder sb = new StringBuilder();

							// Lines split on newlines with each byte cast to char, so bytes are
							// not decoded as UTF-8; the first short read means the byte array is
							// exhausted.
							do {
								read = lines.read(buffer);

								for(int a = 0; a < read; a++) {
									char c = (char) buffer[a];
									if(c == '\n') {
										parseMountLine(volumes, 
												newVolumeMap,
												sb.toString());
										sb.delete(0, sb.length());
									}
									else
										sb.append(c);
								}
							} while(read == buffer.length);

							if(sb.length() > 0) {
								parseMountLine(volumes, 
										newVolumeMap,
										sb.toString());
							}
						}
					}
					catch (Throwable e) {
					}
					finally{
						if(is != null) {
							try {
								is.close();
							} catch (Throwable e) {}
						}

						destroyProcess(p);
					}
				}

				volumeMap = newVolumeMap;
			}

			return volumes;
		}
	}

	private static void destroyProcess(Process p) {
		if(p == null)
			return;

		// destroy also closes the process's streams, so it runs even once the process has exited
		try{
			p.destroy();
		}
		catch(Throwable e1) {
		}
	}
	/**
	 * For "dev /mnt/ext_sd vfat rw" the path runs from "/mnt/" to the next space, giving
	 * "/mnt/ext_sd" labelled "Ext sd". Lines mentioning asec or apk, and the primary external
	 * directory, are skipped.
	 */
	private static void parseMountLine(ArrayList<String> volumes,
			Map<String, VolumeInfo> newVolumeMap, 
			String line) {

		if(line.contains(" vfat ") ||
				line.contains(" texfat ") ||
				line.contains(" tntfs ")) {
			if(line.contains("asec") || line.contains("apk")) {
				return;
			}

			int pos = -1;

			for(int a = 0; a < mountPrefixes.length; a++) {
				pos = line.indexOf(mountPrefixes[a]);
				if(pos != -1)
					break;
			}

			if(pos == -1)
				return;

			int pos1 = line.indexOf(' ', pos);

			if(pos1 == -1)
				return;

			String path = line.substring(pos, pos1);
			
			if(path.equals(externalDir)) {
				return;
			}

			volumes.add(path);
			VolumeInfo info = new VolumeInfo();
			info.path = path;
			info.label = getVolumeLabel(path);
			info.removable = true;

			newVolumeMap.put(path, info);
		}
	}

	/**
	 * A reflection failure or null state counts as not mounted, so such volumes are dropped.
	 */
	private static boolean isVolumeMounted(StorageManager storageManager, String volPath) {
		Method getVolumeStateMethod;
		String str;

		try {
			Class<?> storageManagerClass = storageManager.getClass();
			getVolumeStateMethod = storageManagerClass.getMethod("getVolumeState", new Class[] { String.class });
			str = (String) getVolumeStateMethod.invoke(storageManager, volPath);
			return 
				str.equals(Environment.MEDIA_MOUNTED) || 
				str.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		} catch (Throwable e) {
			return false;
		} 
	}

	private static Object[] fetchVolumeArray(StorageManager storageManager) {
		Object[] vols = null;
		Method getVolumeListMethod;

		try {
			Class<?> storageManagerClass = storageManager.getClass();
			getVolumeListMethod = storageManagerClass.getMethod("getVolumeList");
			vols = (Object[]) getVolumeListMethod.invoke(storageManager);
		} catch (Throwable e) {
		} 

		return vols;
	}

	/**
	 * Defaults to true when isRemovable cannot be called.
	 */
	private static boolean isRemovableVolume(Object vol) {
		boolean isRemovable = true;

		try {
			Method isRemovableMethod = vol.getClass().getMethod("isRemovable");
			isRemovable = (Boolean) isRemovableMethod.invoke(vol);
		} catch (Throwable e) {
		}

		return isRemovable;
	}
}
