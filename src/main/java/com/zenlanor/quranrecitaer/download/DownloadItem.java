/*
 * Describes one file to download by name, with a size the caller may set.
 */
package com.zenlanor.quranrecitaer.download;

public final class DownloadItem {
	private String name;
	/**
	 * Stays -1 until set.
	 */
	private long size = -1;

	public DownloadItem(String aFileName) {
		this.name = aFileName;
	}

	public final String getName() {
		return this.name;
	}

	public final long getSize() {
		return this.size;
	}

	public final void setSize(long aSize) {
		this.size = aSize;
	}
}
