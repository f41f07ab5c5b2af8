/*
 * Maps info links to files in the "static_files" cache directory, using the same Uri.encode naming
 * that a persisting OpenPdfTask download writes, and offers these helpers through one lazily
 * created shared instance.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UIUtils extends UIUtilsMain {

	private static UIUtils mInstance = null;

	public static UIUtils getInstance() {
		if (mInstance == null) {
			mInstance = new UIUtils();
		}
		return mInstance;
	}

	@Override
	public String getStoredFileSize(Context context, String infoLinkForFileCache) {
		File cacheDirectory = FileUtils.getDiskCacheDir(context,
				"static_files");
		String path = Uri.encode(infoLinkForFileCache);
		File file = new File(cacheDirectory.toString() + File.separator + path);
		// File.length is 0 for a missing file as well as for an empty one, so both give an empty
		// string.
		return file.length() !=0 ? StringFormatters.formatFileSize(file.length()) : "";
	}

	@Override
	public boolean staticFileExists(Context context, String infoLinkForFileCache) {
		File cacheDirectory = FileUtils.getDiskCacheDir(context,
				"static_files");
		String path = Uri.encode(infoLinkForFileCache);
		File file = new File(cacheDirectory.toString() + File.separator + path);
		return file.exists();
	}

	@Override
	public List<String> getStaticFilesList(Context context) {
		File cacheDirectory = FileUtils.getDiskCacheDir(context,
				"static_files");
		List<String> files= new ArrayList<String>();
		File[] filesInDirectory = cacheDirectory.listFiles();
		if (filesInDirectory != null) {
			for(int i=0; i< filesInDirectory.length; i++) {
				files.add(filesInDirectory[i].getName());
			}
		}
		return files;
	}

	@Override
	public boolean deleteStaticFile(Context context, String infoLinkForFileCache)
			throws IOException {
		File cacheDirectory = FileUtils.getDiskCacheDir(context,
				"static_files");
		// Callers pass the decoded link, since it is encoded here; SerializationUtils decodes
		// stored file names before it calls this.
		String path = Uri.encode(infoLinkForFileCache);
		File file = new File(cacheDirectory.toString() + File.separator + path);
		return file.getCanonicalFile().delete();
	}

	@Override
	public String getLocalizedDomain(PartnersManager partnersManager, String domain) {
		// domain must be a known partner tag: findPartnerByTag returns null for any other value,
		// and reading name then throws.
		return partnersManager.findPartnerByTag(domain).name;
	}

}
