/*
 * Tests DownloadManager through the events it sends to DownloadObserverHub. A listener field
 * records the last progress pair and the last finished key, and it is removed after each test
 * because the hub is shared by the process. One test fetches three files in QURAN_AUDIO mode into
 * a new folder. The other uses a host that stalls mid-file to check empty submissions, duplicate
 * keys and cancelling.
 */
package com.zenlanor.quranrecitaer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenlanor.quranrecitaer.HostedTestBase;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends HostedTestBase {

	/**
	 * The last (downloaded, total) pair reported, and the key of the last onFinish; finished stays
	 * null until a task ends.
	 */
	private int[] lastProgress;
	private String finished;

	private final DownloadListener listener = new DownloadListener() {
		public void onProgress(int aDownloadedBytes, int aTotalBytes) {
			lastProgress = new int[] { aDownloadedBytes, aTotalBytes };
		}

		public void onFinish(String aKey) {
			finished = aKey;
		}

		public void onCancel(String aKey) {
		}
	};

	@After
	public void removeListener() {
		// Without this, the listener would keep receiving events from the next test's downloads.
		DownloadObserverHub.getInstance().removeListener(this.listener);
	}

	private static ArrayList<DownloadItem> items(String... aNames) {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		for (String name : aNames) {
			items.add(new DownloadItem(name));
		}
		return items;
	}

	@Test
	public void quranAudioTaskFetchesEveryFileIntoItsDirectory() throws Exception {
		serve("001.mp3", new byte[] { 1 });
		serve("002.mp3", new byte[] { 2, 2 });
		serve("003.mp3", new byte[] { 3, 3, 3 });
		// "sura" is not created here, so the task is expected to create the folder itself.
		File directory = new File(hostFolder.newFolder(), "sura");
		DownloadObserverHub.getInstance().addListener(this.listener);

		DownloadTask task = new DownloadTask(directory.getPath(), BASE_URL, items("001.mp3", "002.mp3", "003.mp3"));
		task.mode = DownloadMode.QURAN_AUDIO;
		DownloadManager.getInstance().submit(task);
		idleUntil(() -> this.finished != null);

		// In QURAN_AUDIO mode the finished key is expected to be the folder path with a trailing
		// slash, and the last progress report (3, 3).
		assertEquals(directory.getPath() + "/", this.finished);
		assertArrayEquals(new int[] { 3, 3 }, this.lastProgress);
		assertArrayEquals(new byte[] { 3, 3, 3 }, Files.readAllBytes(new File(directory, "003.mp3").toPath()));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(directory, "001.mp3").toPath()));
		assertTrue(DownloadManager.getInstance().tasks.isEmpty());
	}

	@Test
	public void simpleTaskRunsOncePerKeyAndCancelDiscardsTmp() throws Exception {
		// A host that sends half of the file, then waits
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowHost.createContext("/", exchange -> {
			// It declares 20000 bytes but sends only 10000 before waiting, so the client blocks
			// mid-body with a partial ".tmp" file.
			exchange.sendResponseHeaders(200, 20000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[10000]);
			out.flush();
			try {
				release.await();
				out.write(new byte[10000]);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		slowHost.start();
		// Only the port changes; startHost already set the proxy host to 127.0.0.1.
		System.setProperty("http.proxyPort", String.valueOf(slowHost.getAddress().getPort()));
		File directory = hostFolder.newFolder();
		File tmp = new File(directory, "imuslim.apk.tmp");
		DownloadManager manager = DownloadManager.getInstance();
		DownloadObserverHub.getInstance().addListener(this.listener);

		// A task with no items is expected to add nothing to the task map.
		manager.submit(new DownloadTask(directory.getPath(), BASE_URL, items()));
		assertTrue(manager.tasks.isEmpty());
		DownloadTask task = new DownloadTask(directory.getPath(), BASE_URL, items("imuslim.apk"));
		manager.submit(task);
		// Bytes in the ".tmp" file show that the download is under way when the duplicate is
		// submitted.
		idleUntil(() -> tmp.length() > 0);
		manager.submit(new DownloadTask(directory.getPath(), BASE_URL, items("imuslim.apk")));
		// Tasks are keyed by base URL plus file name, and a second submit with the same key is
		// expected to keep the first task.
		assertSame(task, manager.tasks.get(BASE_URL + "imuslim.apk"));

		assertTrue(manager.cancel(BASE_URL + "imuslim.apk"));
		// Releasing the host lets the blocked read return, so the cancelled task can end. The test
		// then expects the ".tmp" file deleted, no final file, no onFinish and an empty task map.
		release.countDown();
		idleUntil(() -> !tmp.exists());
		slowHost.stop(0);

		assertFalse(new File(directory, "imuslim.apk").exists());
		assertNull(this.finished);
		assertTrue(manager.tasks.isEmpty());
	}
}
