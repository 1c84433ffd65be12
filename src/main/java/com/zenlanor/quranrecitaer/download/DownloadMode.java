/*
 * Chooses how a download is keyed and whether progress counts bytes or finished files.
 */
package com.zenlanor.quranrecitaer.download;

public enum DownloadMode {
	SIMPLE, QURAN_AUDIO;
}
