/*
 * Callbacks for download progress and for keyed downloads finishing or cancelling.
 */
package com.zenlanor.quranrecitaer.download;

public interface DownloadListener {
	public void onProgress(int aDownloadedBytes, int aTotalBytes);

	public void onFinish(String aKey);

	public void onCancel(String aKey);
}
