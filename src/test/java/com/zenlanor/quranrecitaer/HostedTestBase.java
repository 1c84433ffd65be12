/*
 * Base for tests that need the download host. Before each test it serves the temporary folder over
 * HTTP on a free local port and points the JVM's HTTP proxy properties at it. A request to
 * BASE_URL's host then reaches that server, which resolves the request path inside the folder. The
 * activity starts through AppLauncher, and its controller is kept so that teardown destroys it
 * before stopping the server.
 */
package com.zenlanor.quranrecitaer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import stubs.DownloadHost;

/** The download host's stand-in on a temporary folder, with Java's proxy setting pointing at it. */
public abstract class HostedTestBase {

    /**
     * Its path part matches the "download/muslim/" folder that serve writes into, so serve(name)
     * is fetched at BASE_URL + name.
     */
    public static final String BASE_URL = "http://download.app-host.example/download/muslim/";

    @Rule
    public TemporaryFolder hostFolder = new TemporaryFolder();
    HttpServer host;
    ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the proxy setting.
        host = DownloadHost.start(hostFolder.getRoot(), 0);
        // These properties apply JVM-wide to java.net HTTP connections, so the proxy receives each
        // request with its full URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
    }

    @After
    public void stopHost() {
        // The controller is null when a test never called start.
        if (controller != null) {
            controller.destroy();
        }
        host.stop(0);
    }

    MainActivity start() throws InterruptedException {
        controller = AppLauncher.start();
        return controller.get();
    }

    public File serve(String name, byte[] data) throws Exception {
        File file = new File(hostFolder.getRoot(), "download/muslim/" + name);
        file.getParentFile().mkdirs();
        // Files.write replaces an existing file, which tests use to change what is served between
        // calls.
        return Files.write(file.toPath(), data).toFile();
    }

    /** Runs the main looper until done holds, for five seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round drains the looper before checking, so a condition that already holds returns
        // without sleeping; idleUntil(() -> true) is therefore a single drain. 200 rounds of 25 ms
        // make the limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
