/*
 * Downloads a web entry's PDF into an on-device cache and returns its absolute path, or reuses the
 * file if it is already cached. The constructor picks the directory ("static_files" when the entry
 * is to be persisted, "downloads" otherwise) and shows a progress dialog that runs this loader.
 * loadInBackground prepares the directory, fetches the file under a "temp_" name and renames it.
 * The result is either a String path or the Exception that stopped the work, and onLoadFinished
 * forwards it to the listener that detach and attach swap.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.ui.TaskProgressDialogFragment;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenPdfTask extends AbstractTaskLoader implements ITaskLoaderListener {
	private static final String NOMEDIA = ".nomedia";
	private Context mContext;
	private File mCacheDirectory;
	private WebEntry mEntry;
	private boolean mIgnoreTGT;
	private boolean mPersistWebEntryIfCorrectlyExecuted;

	private ITaskLoaderListener mITaskLoaderListener;

	private static final String TAG = LogUtils.makeLogTag(OpenPdfTask.class);

	/**
	 * The dialog is built with this object as both its task and its listener, so results pass
	 * through onLoadFinished and onCancelLoad here before they reach taskLoaderListener. The
	 * constructor uses entry.title only for the dialog title.
	 */
	public OpenPdfTask(FragmentActivity activity,
			ITaskLoaderListener taskLoaderListener, WebEntry entry,
			boolean ignoreTGT, boolean persistWebEntryIfCorrectlyExecuted) {
		super(activity);
		mEntry = entry;
		String fileName = entry.title;
		mIgnoreTGT = ignoreTGT;
		if (persistWebEntryIfCorrectlyExecuted) {
			mCacheDirectory = FileUtils.getDiskCacheDir(activity,
					"static_files");
		} else {
			mCacheDirectory = FileUtils.getDiskCacheDir(activity,
					"downloads"); 
		}
		mITaskLoaderListener = taskLoaderListener;
		mContext = activity;
		mPersistWebEntryIfCorrectlyExecuted = persistWebEntryIfCorrectlyExecuted;
		TaskProgressDialogFragment.Builder builder = new TaskProgressDialogFragment.Builder(
				activity, this,
				activity.getString(R.string.dialog_open_pdf_title, fileName));
		builder.setCancelable(true).setTaskLoaderListener(this).show();
	}

	@Override
	public Object loadInBackground() {
		Object absolutePath = null;
		File file = null;
		long total = 0;
		try {
			publishMessage(
					mContext.getString(R.string.dialog_open_pdf_prepare_message));
			createCacheDirectory(mCacheDirectory);
			String path = Uri.encode(mEntry.getInfoLinkForFileCache());
			if (!existsCacheFile(path)) {

				// determine the real link for the file using the infolink and
				// the TGT
				String infoLinkWithPdfExtension = new InfoLinkCreator(mContext, mEntry)
						.getLink(mIgnoreTGT);
				// The suffix test ignores case, so a link ending in ".PDF" is kept as it is, while
				// ".../doc" becomes ".../doc.pdf".
				if (!infoLinkWithPdfExtension.toLowerCase().endsWith(".pdf")) {
					infoLinkWithPdfExtension += ".pdf";
				}
				URL url = new URL(infoLinkWithPdfExtension);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// we can retrieve the file
					if (urlConnection.getContentType() != null && 
							urlConnection.getContentType().equals("application/pdf") ) {
						// it is a pdf file
						int fileLength = urlConnection.getContentLength();
						// Only the non-persistent "downloads" directory is trimmed. Persisted
						// files are owned by the saved web-entry list. It is trimmed before the
						// temp file is written, so the new download is never among the deleted.
						if (!mPersistWebEntryIfCorrectlyExecuted) {
							cleanupCache();
						}
						// Writing under a "temp_" name keeps an unfinished file from matching
						// existsCacheFile, and the entry-list tidying in SerializationUtils skips
						// names with this prefix.
						file = new File(mCacheDirectory, "temp_" + path);
						FileOutputStream fOut = new FileOutputStream(file);
						InputStream inputStream = urlConnection.getInputStream();
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						publishMessage(getProgressMessageValue(total, fileLength, 0));
						try {
							// isCanselled is checked before each read, so a cancel stops the copy
							// within one 1024-byte buffer. bytesRead then keeps the last
							// non-negative count, or 0 if no read happened, and the test after the
							// finally block relies on that.
							while (!isCanselled()
									&& (bytesRead = inputStream.read(buffer)) >= 0) {
								total += bytesRead;
								// getContentLength gives -1 when the server sends no length, which
								// keeps progress at 0. Otherwise the product is taken in long:
								// 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
								int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
								publishProgress(progress);
								String message = getProgressMessageValue(total,
										fileLength, progress);
								publishMessage(message);
								fOut.write(buffer, 0, bytesRead);
							}
						} finally {
							fOut.close();
							inputStream.close();
							urlConnection.disconnect();
						}
						// the end of the stream was not reached, so the task was cancelled
						 if (bytesRead >= 0) {
							 throw new Exception("Task cancelled");
						}
						File file2 = new File(mCacheDirectory, path);

						// A kiosk load deletes stored files that have no entry, so a file kept
						// locally gets its name and its entry under the store's lock.
						synchronized (SerializationUtils.class) {
							if (!file.renameTo(file2)) {
								throw new Exception("Unable to rename the downloaded file");
							}
							if (mPersistWebEntryIfCorrectlyExecuted) {
								mEntry.persistLocally(mContext);
							}
						}

						Thread.sleep(400L);

                        absolutePath = file2.getAbsolutePath();
					} else {
						throw new Exception("Unsupported file format");
					}
				} else {
					throw new Exception("Problem retrieving the file");
				}
			} else {
				// A cached file is returned without any network access.
				absolutePath = getCacheFile(path).getAbsolutePath();
			}
		} catch (Exception ex) {
			LogUtils.LOGD(TAG, "Couldn't open the PDF file", ex);
			String path = Uri.encode(mEntry.getInfoLinkForFileCache());
			// The temp name is rebuilt from the entry so that a partial download is removed after
			// any failure, a cancel included; delete returns false when no such file exists.
			File toBeDeletedFile = new File(mCacheDirectory, "temp_" + path);
			toBeDeletedFile.delete();
			// The Exception object itself is the result, so listeners tell failure from success by
			// its type.
			absolutePath = ex;

		}

		return absolutePath;
	}

	@Override
	public void onCanceled(Object data) {
		super.onCanceled(data);
	}

	/**
	 * Runs on every load, so the directory and its .nomedia marker are recreated if they were
	 * removed. Both runtime exceptions thrown here land in loadInBackground's catch and become the
	 * task's result.
	 */
	private void createCacheDirectory(File cacheDirectory) {
		if (!cacheDirectory.exists()) {
			boolean result = cacheDirectory.mkdirs();
			LogUtils.LOGD(TAG, "Trying to create cacheDirectory: "
					+ String.valueOf(result));
			LogUtils.LOGD(TAG,
					"Exists: " + cacheDirectory + " "
							+ String.valueOf(cacheDirectory.exists()));
			LogUtils.LOGD(TAG,
					"Isdir: " + cacheDirectory + " "
							+ String.valueOf(cacheDirectory.isDirectory()));
			LogUtils.LOGD(TAG,
					"Readable: " + cacheDirectory + " "
							+ String.valueOf(cacheDirectory.canRead()));
			LogUtils.LOGD(TAG,
					"Writable: " + cacheDirectory + " "
							+ String.valueOf(cacheDirectory.canWrite()));
		}

        // assure that the cacheDir is not added to the gallery
        File nomedia = new File(cacheDirectory, NOMEDIA);
        if (!nomedia.exists()) {
            try {
                Log.d(TAG, "Created file: " + nomedia + " "
                        + String.valueOf(nomedia.createNewFile()));
            } catch (IOException e) {
                Log.d(TAG, "Unable to create .nomedia file for some reason.", e);
                throw new IllegalStateException("Unable to create nomedia file.");
            }
        }
        if (!cacheDirectory.isDirectory() || !nomedia.exists()) {
            throw new RuntimeException(
                    "Unable to create storage directory and nomedia file.");
        }
	}

	private boolean existsCacheFile(String uri) {
		return getCacheFile(uri).exists();
	}

	private File getCacheFile(String uri) {
		return new File(mCacheDirectory.toString() + File.separator + uri);
	}

	/**
	 * Keeps "downloads" bounded. Only when it holds more than 50 names does it delete the last
	 * ten, in the array order that File.list returns; with 55 names, indices 54 down to 45 are
	 * deleted.
	 */
	public void cleanupCache() {
		String[] children = mCacheDirectory.list();
		if (children != null) {
			LogUtils.LOGD(TAG, "Found disk cache length to be: "
					+ children.length);
			if (children.length > 50) {
				LogUtils.LOGD(TAG, "Disk cache found to : " + children);
				for (int i = children.length - 1, m = i - 10; i > m; i--) {
					File file = new File(mCacheDirectory, children[i]);
					LogUtils.LOGD(TAG, "  deleting: " + file.getName());
					file.delete();
				}
			}
		}
	}

	/**
	 * A fileLength under 1024, including the -1 for an unknown length, puts raw byte counts into
	 * the message. Otherwise exp is the base-1024 power of fileLength and picks the unit letter:
	 * 3145728 bytes gives exp 2 and 'M', so 1048576 bytes received reads "1.0" of "3.0 MB".
	 */
	private String getProgressMessageValue(long total, long fileLength,
			long progress) {
		String message;
		int unit = 1024;
		if (fileLength < unit) {
			message = mContext.getString(
					R.string.dialog_open_pdf_progress_message, total,
					fileLength, progress);
		} else {
			int exp = (int) (Math.log(fileLength) / Math.log(unit));
			String pre = "" + "KMGTPE".charAt(exp - 1);
			String currentProgress = String.format("%.1f",
					total / Math.pow(unit, exp), pre);
			String totalProgress = String.format("%.1f %sB", fileLength
					/ Math.pow(unit, exp), pre);
			message = mContext.getString(
					R.string.dialog_open_pdf_progress_message, currentProgress,
					totalProgress, progress);
		}
		return message;
	}

	@Override
	public Bundle getArguments() {
		return null;
	}

	@Override
	public void setArguments(Bundle arguments) {
	}

	/**
	 * The entry is persisted before the result is forwarded, and only when the data is a path,
	 * not an exception. A download has already added it with its file; this adds it for a file
	 * that was found in the cache.
	 */
	@Override
	public void onLoadFinished(Object data) {
		if (mPersistWebEntryIfCorrectlyExecuted && data instanceof String) {
			mEntry.persistLocally(mContext);
		}
		mITaskLoaderListener.onLoadFinished(data);
	}

	@Override
	public void onCancelLoad() {
		mITaskLoaderListener.onCancelLoad();
	}

	/**
	 * Drops the reference to the current listener.
	 */
	public void detach() {
		mITaskLoaderListener = null;
	}

	/**
	 * Sets the listener that receives the task results.
	 * 
	 * @param activity
	 */
	public void attach(ITaskLoaderListener activity) {
		mITaskLoaderListener = activity;
	}

}
