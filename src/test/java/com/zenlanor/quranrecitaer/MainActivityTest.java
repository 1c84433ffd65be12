package com.zenlanor.quranrecitaer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DownloadHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder hostFolder = new TemporaryFolder();
    private HttpServer host;

    @Before
    public void startHost() throws Exception {
        host = DownloadHost.start(hostFolder.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    void serve(String name, byte[] data) throws Exception {
        File file = new File(hostFolder.getRoot(), "download/muslim/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    @Test
    public void startShowsTipAndLoadsServedSize() throws Exception {
        serve("muslim.json", "{\"size\": 5242880}".getBytes());
        MainActivity activity = AppLauncher.start();

        assertEquals(View.VISIBLE, activity.tipsView.getVisibility());
        assertEquals(View.GONE, activity.progressText.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(5242880L, activity.totalBytes);
    }
}
