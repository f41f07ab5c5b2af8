package it.pelsarex.sst.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class FileUtils {

	/**
	 * Picks external storage when mounted or not removable, else the internal cache dir;
	 * uniqueName is appended as a subdirectory, which is not created here.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// Use the external cache if media is mounted or external storage is built-in, otherwise fall back to internal
		final String cachePath =
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
						|| !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() :
						context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	@TargetApi(VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable()
	{
		if (UIUtils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread removability cannot be queried, so external storage is assumed
		// removable.
		return true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			File tmpDir = context.getExternalCacheDir();
			if (tmpDir != null) {
				return tmpDir;
			}
		}

		// Fallback path built by hand where getExternalCacheDir is missing or returned null.
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	@TargetApi(VERSION_CODES.GINGERBREAD)
	public static long getUsableSpace(File path) {
		if (UIUtils.hasGingerbread()) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		// Cast to long before multiplying so the product cannot overflow int, e.g. 4096 bytes
		// times 1,000,000 blocks.
		return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}

	/**
	 * Check if the OS version has the Context#getExternalCacheDir() method.
	 *
	 * @return true if that method is available
	 */
	public static boolean hasExternalCacheDir() {
		return UIUtils.hasFroyo();
	}
}
