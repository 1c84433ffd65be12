/*
 * Tests JsonLoader's cache. When given a save folder it keeps the fetched JSON and reuses it until
 * the "pull_time" value in the default shared preferences is more than a day old. Without a save
 * folder, every call fetches from the host.
 */
package com.zenlanor.quranrecitaer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonLoaderTest extends HostedTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private long loadSize(String saveDir) throws Exception {
        // Loads the served JSON and returns its "size" field.
        return new JsonLoader(app).loadJson(app, BASE_URL + "muslim.json", saveDir, "muslim.json").getLong("size");
    }

    @Test
    public void cachesForADayThenFetchesAgain() throws Exception {
        String saveDir = hostFolder.newFolder().getPath();
        serve("muslim.json", "{\"size\": 100}".getBytes());
        assertEquals(100, loadSize(saveDir));

        serve("muslim.json", "{\"size\": 200}".getBytes());
        // The host now serves 200, but the cached 100 is expected because less than a day has
        // passed since the fetch.
        assertEquals(100, loadSize(saveDir));

        // Moving pull_time two days back makes the cached copy stale, so the next load must fetch
        // 200.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pull_time", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).apply();
        assertEquals(200, loadSize(saveDir));
        assertEquals(200, loadSize(saveDir));
    }

    @Test
    public void withoutSaveDirOnlyFetches() throws Exception {
        serve("muslim.json", "{\"size\": 100}".getBytes());
        assertEquals(100, loadSize(null));
        serve("muslim.json", "{\"size\": 200}".getBytes());
        assertEquals(200, loadSize(null));
    }
}
