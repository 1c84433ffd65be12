/*
 * Robolectric tests of MainActivity's single tap target and its download flow. Shadow helpers set
 * up installed packages, the active network and accounts. The tap's outcome depends on these: it
 * launches the companion app, opens its store page, shows a no-network toast, or shows a confirm
 * dialog. OK in that dialog downloads the APK from the local host and opens the installer. After
 * each flow the activity is expected back in its tip state.
 */
package com.zenlanor.quranrecitaer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.zenlanor.quranrecitaer.alihajjajsouissi.R;
import com.zenlanor.quranrecitaer.download.DownloadManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostedTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the target, drains the looper once and returns the latest dialog, which may be one
     * left from an earlier tap if this tap showed none.
     */
    private AlertDialog tap(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.recitaer_operator_rl).performClick();
        idleUntil(() -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        idleUntil(() -> true);
    }

    /** OK in the confirm dialog, then the installer that the finished download opens. */
    private Intent download(MainActivity activity) throws InterruptedException {
        click(tap(activity), AlertDialog.BUTTON_POSITIVE);
        // The installer starts only after the download ends, so this polls until an activity is
        // queued; getNextStartedActivity then takes it off the queue.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers a package with the given ApplicationInfo flags. When withLauncher is set, it also
     * adds a "<package>.Main" activity with a MAIN/LAUNCHER filter, so lookups for the package's
     * launcher activity find one.
     */
    private void install(String packageName, boolean withLauncher, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (withLauncher) {
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
    }

    private void setNetwork(NetworkInfo info) {
        // A null info means no active network, so AppUtils.isNetworkAvailable returns false and
        // getNetworkType returns 1000.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void assertReset(MainActivity activity) {
        // The tip is shown and the progress views are hidden, which is the state expected after
        // start and after every finished, failed or cancelled flow.
        assertEquals(View.VISIBLE, activity.tipsView.getVisibility());
        assertEquals(View.GONE, activity.progressText.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void startShowsTipAndLoadsServedSize() throws Exception {
        serve("muslim.json", "{\"size\": 5242880}".getBytes());
        MainActivity activity = start();

        assertReset(activity);
        assertEquals(5242880L, activity.totalBytes);
    }

    @Test
    public void startWithoutServedSizeKeepsDefault() throws Exception {
        // No muslim.json is served, so the host answers 404 and the default of 8.3 × 1048576 =
        // 8703180.8, truncated to 8703180 bytes, stays.
        assertEquals((long) (8.3 * 1024 * 1024), start().totalBytes);
    }

    @Test
    public void tapWithCompanionInstalledLaunchesIt() throws Exception {
        // The companion has a launcher activity, so the tap is expected to start it instead of
        // showing a dialog.
        install("com.zenlanor.muslim", true, 0);
        tap(start());

        assertEquals("com.zenlanor.muslim", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void tapOnWifiWithPlayStoreAndAccountOpensStore() throws Exception {
        MainActivity activity = start();
        // Wi-Fi, the store package with a launcher and the two system-flagged packages are set up,
        // but no Google account exists yet.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        install("com.android.vending", true, 0);
        install("com.google.android.gsf", false, ApplicationInfo.FLAG_SYSTEM);
        install("com.google.android.gsf.login", false, ApplicationInfo.FLAG_SYSTEM);

        // Without an account the tap still shows the confirm dialog and starts nothing; cancelling
        // it clears the way for the second tap.
        AlertDialog dialog = tap(activity);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        // With a "com.google" account added, the same tap is expected to open a VIEW intent on the
        // companion's store page.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        tap(activity);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.zenlanor.muslim"), store.getData());
    }

    @Test
    public void tapOnlineConfirmedDownloadsAndOpensInstaller() throws Exception {
        serve("muslim.json", "{\"size\": 1572864}".getBytes());
        byte[] apk = new byte[30000];
        // A fixed seed gives the same 30000 bytes on every run, so the saved file can be compared
        // byte for byte.
        new Random(1).nextBytes(apk);
        serve("imuslim.apk", apk);
        MainActivity activity = start();

        // 1572864 is 1.5 × 1048576 bytes, so the dialog text formats the size as "1.5MB".
        assertEquals(activity.getString(R.string.download_tips, "1.5MB"),
                shadowOf(tap(activity)).getMessage().toString());
        Intent installer = download(activity);

        // The APK lands in getDownloadDir, which start made available. Its ".tmp" file must be
        // gone, and the progress views keep 100% even though they are hidden again. No second
        // activity may follow the installer.
        File file = new File(AppUtils.getDownloadDir(), "imuslim.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals("Downloading 100%", activity.progressText.getText().toString());
        assertEquals(100, activity.progressBar.getProgress());
        assertReset(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelClosesDialogWithoutDownload() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = tap(activity);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);

        assertFalse(dialog.isShowing());
        // An empty task map shows that cancel submitted no download.
        assertTrue(DownloadManager.getInstance().tasks.isEmpty());
        assertReset(activity);
    }

    @Test
    public void tapOfflineShowsNoNetworkToast() throws Exception {
        MainActivity activity = start();
        // The network is removed only after start, so the size loaded at startup is unaffected.
        setNetwork(null);
        tap(activity);

        assertEquals(activity.getString(R.string.no_net_tips_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsErrorAndRetryRuns() throws Exception {
        MainActivity activity = start();
        // Nothing is served yet, so the host answers 404 and an error toast is expected. Serving
        // the APK afterwards must let a second attempt succeed, so the failure must not leave
        // anything blocking it.
        click(tap(activity), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertReset(activity);
        serve("imuslim.apk", new byte[3000]);
        assertEquals(Intent.ACTION_VIEW, download(activity).getAction());
    }

    @Test
    public void downloadWithoutStorageFails() throws Exception {
        MainActivity activity = start();
        // Storage is removed after start, so getDownloadDir returns null at download time; the
        // error toast and an empty task map are expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        serve("imuslim.apk", new byte[3000]);
        click(tap(activity), AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadManager.getInstance().tasks.isEmpty());
        assertReset(activity);
    }

    @Test
    public void fileSizeKeepsOneDecimalRoundedHalfUp() throws Exception {
        // bytes2FileSize is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method bytes2FileSize = MainActivity.class.getDeclaredMethod("bytes2FileSize", long.class);
        bytes2FileSize.setAccessible(true);

        // 1610612736 is 1.5 × 1073741824, giving "1.5GB". 2047 / 1024 ≈ 1.999 rounds to "2.0KB".
        // One byte gives "< 1 KB", zero gives "0 KB", and a negative count gives "-1".
        assertEquals("1.5GB", bytes2FileSize.invoke(null, 1610612736L));
        assertEquals("8.3MB", bytes2FileSize.invoke(null, (long) (8.3 * 1024 * 1024)));
        assertEquals("2.0KB", bytes2FileSize.invoke(null, 2047L));
        assertEquals("< 1 KB", bytes2FileSize.invoke(null, 1L));
        assertEquals("0 KB", bytes2FileSize.invoke(null, 0L));
        assertEquals("-1", bytes2FileSize.invoke(null, -1L));
    }
}
