/*
 * Downloads each item from the base URL into the directory on a background thread, writing to a
 * .tmp file and renaming it once the file is fully read. Progress, failure and finish events go
 * through publishProgress to onProgressUpdate, which forwards them to the observer hub under a key
 * derived from the mode. The active flag is cleared by cancel or a failure and is checked before
 * each item and after each read. A stop therefore deletes the current temporary file and leaves
 * later items untouched.
 */
package com.zenlanor.quranrecitaer.download;

import android.os.AsyncTask;

import com.zenlanor.quranrecitaer.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public final class DownloadTask extends AsyncTask<Object, Object, Boolean> {

	/**
	 * In SIMPLE mode this counts bytes read plus one per finished file; in QURAN_AUDIO mode it
	 * counts finished files only.
	 */
	private volatile int downloadedBytes = 0;
	/**
	 * Starts as the item count, which is the file total for QURAN_AUDIO; SIMPLE mode overwrites it
	 * for each file with the response length.
	 */
	private volatile int totalBytes = 0;
	private String directory;
	private String baseUrl;
	private ArrayList<DownloadItem> items;
	public DownloadMode mode = DownloadMode.SIMPLE;
	private volatile boolean active = true;
	private byte[] buffer = new byte[10240];

	private final static int EVENT_HASNEWDOWNLOAD = 0;
	private final static int EVENT_DOWNLOADFINISHED = 1;
	private final static int EVENT_DOWNLOADFAILED = -1;

	public DownloadTask(String aDirectory, String aBaseUrl,
			ArrayList<DownloadItem> aItems) {
		this.directory = AppUtils.normalizePath(aDirectory);
		this.baseUrl = AppUtils.normalizePath(aBaseUrl);
		this.items = aItems;
		totalBytes = this.items.size();
	}

	public final String getBaseUrl() {
		return baseUrl;
	}

	public final String getDirectory() {
		return this.directory;
	}

	public final ArrayList<DownloadItem> getItems() {
		return this.items;
	}

	@Override
	protected final void onPreExecute() {

	}

	private Boolean doDownload() {
		HttpURLConnection connection = null;
		RandomAccessFile writer = null;
		InputStream is = null;
		String url = null;

		try {
			for (DownloadItem item : items) {

				// A cancel before this item ends the loop with success; onPostExecute then sends
				// no finish event, because active is false.
				if (!active) {
					return true;
				}

				url = baseUrl + item.getName();

				URL strURL = new URL(url);

				if (this.directory != null) {

					File file = new File(this.directory);

					if (!file.exists()) {
						file.mkdir();
					}

					// The path joins directory and name with no separator added.
					File newTmpFile = new File(this.directory + item.getName()
							+ ".tmp");

					// A leftover temporary file is replaced, so each item restarts from zero.
					if (newTmpFile.exists()) {
						newTmpFile.delete();
					}

					newTmpFile.createNewFile();

					writer = new RandomAccessFile(newTmpFile, "rw");

					connection = (HttpURLConnection) strURL.openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(15000);
					connection.setAllowUserInteraction(true);
					connection.connect();

					if (this.mode == DownloadMode.SIMPLE) {
						// getContentLength returns -1 when no length is known, and then the item's
						// size is used; if that was never set, the total stays -1.
						totalBytes = connection.getContentLength();
						if (totalBytes == -1) {
							totalBytes = (int) item.getSize();
						}
					}

					is = connection.getInputStream();

					int length = 0;

					// The loop ends at the end of the stream, where read returns -1, or after a
					// cancel, in which case the last buffer read is not written.
					while ((length = is.read(buffer)) > 0) {

						if (active) {
							writer.write(buffer, 0, length);
						} else {
							break;
						}

						if (this.mode == DownloadMode.SIMPLE) {
							downloadedBytes += length;
							publishProgress(EVENT_HASNEWDOWNLOAD);
						}
					}

					// Only a fully read file is renamed into place; after a cancel, the delete
					// below discards the partial data.
					if (active) {
						// Each finished file also advances the counter; in
						// QURAN_AUDIO mode progress is counted in files.
						++downloadedBytes;
						newTmpFile.renameTo(new File(this.directory
								+ item.getName()));
						publishProgress(EVENT_HASNEWDOWNLOAD);
					}

					// After a successful rename this finds nothing; otherwise it removes the
					// partial .tmp file.
					newTmpFile.delete();

					writer.close();
					writer = null;

					// Closing and nulling here keeps the finally block from closing these twice.
					if (is != null) {
						is.close();
						is = null;
					}

					if (connection != null) {
						connection.disconnect();
						connection = null;
					}

					continue;

				} else {
					// A null directory fails the whole task at its first item.
					publishProgress(EVENT_DOWNLOADFAILED);
					this.active = false;
					return false;
				}
			}

		} catch (Exception e) {
			// Any exception, such as a timeout or a bad URL, reports failure with the exception as
			// the second value and stops the task.
			publishProgress(EVENT_DOWNLOADFAILED, e);
			this.active = false;
			return false;
		} finally {
			try {

				if (writer != null) {
					writer.close();
				}

				if (is != null) {
					is.close();
				}

			} catch (Exception eFile) {
				this.active = false;
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		return true;
	}

	@Override
	protected final Boolean doInBackground(final Object... params) {
		return this.doDownload();
	}

	public final void cancel() {
		this.active = false;
	}

	@Override
	protected final void onProgressUpdate(final Object... values) {
		// Each publishProgress call in this class passes an event constant first; the exception
		// that follows a failure is not read.
		int event = (Integer) values[0];
		String key = "";

		switch (event) {
		case EVENT_HASNEWDOWNLOAD: {
			if (this.mode == DownloadMode.SIMPLE) {
				key = items.get(0).getName();
			} else if (this.mode == DownloadMode.QURAN_AUDIO) {
				key = this.directory;
			}

			// The counters go out raw, as bytes or as files depending on the mode.
			DownloadObserverHub.getInstance().onProgress(this.downloadedBytes,
					this.totalBytes);
			break;
		}
		case EVENT_DOWNLOADFAILED: {
			if (this.mode == DownloadMode.SIMPLE) {
				// This matches the key the manager stored in submit, so the manager stops and
				// drops this task.
				key = baseUrl + items.get(0).getName();
			} else if (this.mode == DownloadMode.QURAN_AUDIO) {
				key = this.directory;
			}

			DownloadObserverHub.getInstance().onCancel(key);
			break;
		}
		case EVENT_DOWNLOADFINISHED: {
			if (this.mode == DownloadMode.SIMPLE) {
				key = items.get(0).getName();
			} else if (this.mode == DownloadMode.QURAN_AUDIO) {
				key = this.directory;
			}

			DownloadObserverHub.getInstance().onFinish(key);
			break;
		}
		}
	}

	@Override
	protected final void onPostExecute(final Boolean result) {
		// result is also true when the loop stopped at a cancel, so active decides whether the run
		// counts as finished.
		if (result.booleanValue() && this.active) {
			publishProgress(EVENT_DOWNLOADFINISHED);
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		// AsyncTask calls this only for its own cancellation, not for this class's cancel method;
		// the directory is always the key.
		DownloadObserverHub.getInstance().onCancel(this.directory);
		this.active = false;
	}

}
