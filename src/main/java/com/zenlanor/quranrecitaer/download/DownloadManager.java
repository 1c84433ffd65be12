/*
 * Tracks running download tasks in a map and starts a task only when no task is already stored
 * under its key. While the map is non-empty, the manager listens on the observer hub, so finish
 * and cancel events can remove the entry stored under the reported key.
 */
package com.zenlanor.quranrecitaer.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DownloadManager implements DownloadListener {

	private static DownloadManager instance = null;

	public Map<String, DownloadTask> tasks = null;

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}

		return instance;
	}

	public DownloadManager() {
		super();
		this.tasks = new HashMap<String, DownloadTask>();
	}

	public final synchronized void submit(final DownloadTask aTask) {
		String key = "";
		ArrayList<DownloadItem> items = aTask.getItems();
		// A task with no items is neither stored nor executed.
		if (items.size() > 0) {
			DownloadMode mode = aTask.mode;
			DownloadTask task = null;

			// SIMPLE keys by the first item's full URL and QURAN_AUDIO by the target directory;
			// any other mode keys by the empty string.
			if (mode == DownloadMode.SIMPLE) {
				key = aTask.getBaseUrl() + items.get(0).getName();
			} else if (mode == DownloadMode.QURAN_AUDIO) {
				key = aTask.getDirectory();
			}

			task = this.tasks.get(key);

			// register must run before put, because it only adds the hub listener while the map is
			// still empty.
			if (task == null) {
				this.register();
				this.tasks.put(key, aTask);
				aTask.execute();
			}
		}
	}

	/**
	 * Returns false when no task is stored under the key; otherwise stops the task, drops it and
	 * unregisters once the map is empty.
	 */
	public final synchronized boolean cancel(final String aKey) {
		DownloadTask task = this.tasks.get(aKey);

		if (task != null) {
			task.cancel();
			this.tasks.remove(aKey);
			this.unregister();
			return true;
		}

		return false;
	}

	@Override
	public final void onProgress(final int aDownloadedBytes,
			final int aTotalBytes) {

	}

	@Override
	public final void onFinish(final String aKey) {
		DownloadTask task = null;

		task = this.tasks.get(aKey);

		if (task != null) {
			this.tasks.remove(aKey);
			this.unregister();
		}
	}

	@Override
	public final void onCancel(final String aKey) {
		// A failing task reports through the hub's onCancel, so this path also stops and removes
		// it.
		this.cancel(aKey);
	}

	private synchronized void register() {
		if (this.tasks.size() == 0) {
			DownloadObserverHub.getInstance().addListener(this);
		}
	}

	private synchronized void unregister() {
		if (this.tasks.size() == 0) {
			DownloadObserverHub.getInstance().removeListener(this);
		}
	}

}
