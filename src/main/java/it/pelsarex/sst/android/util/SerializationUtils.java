package it.pelsarex.sst.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.WebEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the list of locally stored web entries as a JSON array in shared preferences, and keeps
 * that list in step with the files in "static_files".
 */
public class SerializationUtils {

	private static void saveWebEntries(Context context, List<WebEntry> loadedWebEntries) {
		SharedPreferences sp = context.getSharedPreferences(
				"SECURE", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		Gson gson = new Gson();
		edit.putString("web_entries_on_device_list",
				gson.toJson(loadedWebEntries)).commit();
	}
	
	/**
	 * Every load also tidies the data. It deletes files that have no entry, except the "temp_"
	 * files that downloads are still writing, drops entries that have no file, removes duplicate
	 * ids, and writes the result back. A missing or empty value gives an empty list. A download
	 * names its file and adds its entry while holding this class's lock, so no load comes between.
	 */
	public static synchronized List<WebEntry> loadWebEntries(Context context) {
		List<WebEntry> loadedWebEntries = readWebEntries(context);
		removeOrphans(context, loadedWebEntries);
		removeDuplicates(context, loadedWebEntries);
		saveWebEntries(context, loadedWebEntries);
		return loadedWebEntries;
	}

	private static List<WebEntry> readWebEntries(Context context) {
		List<WebEntry> loadedWebEntries = new it.pelsarex.sst.model.List<WebEntry>();
		SharedPreferences sp = context.getSharedPreferences(
				"SECURE", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		String jsonString = sp.getString(
				"web_entries_on_device_list", null);
		JsonArray arr = TextUtils.isEmpty(jsonString) ? new JsonArray()
				: parser.parse(jsonString).getAsJsonArray();
		for (JsonElement el : arr) {
			WebEntry webEntry = gson.fromJson((el), WebEntry.class);
			loadedWebEntries.add(webEntry);
		}
		return loadedWebEntries;
	}
	
	/**
	 * Membership depends on WebEntry equality, not on its id. Duplicate ids are collapsed on the
	 * next load. The list is read without tidying, which would delete the entry's new file.
	 */
	public static synchronized void addLocalWebEntry(Context context, WebEntry webEntry) {
		List<WebEntry> loadedWebEntries = readWebEntries(context);
		if (!loadedWebEntries.contains(webEntry)) {
			loadedWebEntries.add(webEntry);
			saveWebEntries(context, loadedWebEntries);
		}
	}
	
	private static void removeOrphans(Context context, List<WebEntry> loadedWebEntries) {
		java.util.List<String> loadedWebEntriesNames = new ArrayList<String>();
		for (WebEntry entry : loadedWebEntries) {
			loadedWebEntriesNames.add(Uri.encode(entry.getInfoLinkForFileCache()));
		}
		java.util.List<String> staticFilesNames = UIUtils.getInstance().getStaticFilesList(context);
		// The files are stored under the URL-encoded info link, and deleteStaticFile encodes the
		// link it is given.
		for(int i= staticFilesNames.size()-1 ; i >=0; i--) { //NOPMD
			if (!loadedWebEntriesNames.contains(staticFilesNames.get(i))
					&& !staticFilesNames.get(i).startsWith("temp_")) {
				try {
					UIUtils.getInstance().deleteStaticFile(context, Uri.decode(staticFilesNames.get(i)));
				} catch (IOException e) {
					e.printStackTrace();
					LogUtils.LOGE("TAG", "Unable to delete file "+staticFilesNames.get(i));
				}
			}
		}
		for(int i= loadedWebEntries.size()-1 ; i >=0; i--){ //NOPMD
			if (!UIUtils.getInstance().staticFileExists(context, loadedWebEntries.get(i).getInfoLinkForFileCache())) {
				loadedWebEntries.remove(i);
			}
		}
	}
	
	/**
	 * Walking backwards keeps the last occurrence of each id and makes removal by index safe.
	 */
	private static void removeDuplicates(Context context, List<WebEntry> webEntryList) {
	    Set<String> ids = new HashSet<String>();
	    for (int i = webEntryList.size() - 1; i >= 0; i--) { //NOPMD
	        WebEntry webEntry = webEntryList.get(i);
	        if (ids.contains(webEntry.id)) {
	            webEntryList.remove(i);
	        } else {
	            ids.add(webEntry.id);
	        }
	    }
		saveWebEntries(context, webEntryList);
	}
	
	public static void removeLocalWebEntry(Context context, WebEntry webEntry) {
		List<WebEntry> loadedWebEntries = loadWebEntries(context);
		if (loadedWebEntries.contains(webEntry)) {
			loadedWebEntries.remove(webEntry);
			saveWebEntries(context, loadedWebEntries);
		}
	}
	
}
