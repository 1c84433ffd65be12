/*
 * Fans download events out to listeners through one shared instance. Each of onProgress, onFinish
 * and onCancel loops over the current listeners in the order they were added. Registration and
 * removal go through the copy-on-write list, so they may run on any thread.
 */
package com.zenlanor.quranrecitaer.download;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each call on to every listener added. A listener is held once, and may remove itself
 * from inside a call.
 */
public final class DownloadObserverHub implements DownloadListener {

	/**
	 * Created lazily under the class lock in getInstance, and kept for the life of the process.
	 */
	private static DownloadObserverHub instance = null;

	/**
	 * Iteration runs over a snapshot, so adding or removing during a callback throws no
	 * ConcurrentModificationException, and a listener removed mid-loop still gets the current
	 * call.
	 */
	private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

	public static synchronized DownloadObserverHub getInstance() {
		if (instance == null) {
			instance = new DownloadObserverHub();
		}

		return instance;
	}

	public final void addListener(final DownloadListener aListener) {
		this.listeners.addIfAbsent(aListener);
	}

	public final void removeListener(final DownloadListener aListener) {
		this.listeners.remove(aListener);
	}

	@Override
	public final void onProgress(final int aDownloadedBytes, final int aTotalBytes) {
		for (DownloadListener listener : this.listeners) {
			listener.onProgress(aDownloadedBytes, aTotalBytes);
		}
	}

	@Override
	public final void onFinish(final String aKey) {
		for (DownloadListener listener : this.listeners) {
			listener.onFinish(aKey);
		}
	}

	@Override
	public final void onCancel(final String aKey) {
		for (DownloadListener listener : this.listeners) {
			listener.onCancel(aKey);
		}
	}
}
