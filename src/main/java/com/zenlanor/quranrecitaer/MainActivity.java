/*
 * Screen that offers another app through one clickable layout. A tap launches that app if it is
 * installed; otherwise it opens the store page or asks to download its APK, showing the size in a
 * confirm dialog. onCreate starts InitThread to look up that size and subscribes to
 * DownloadObserverHub. The download callbacks only post messages, and MainHandler updates the
 * views and totalBytes on the main thread. The tips view's visibility serves as the idle flag: it
 * is hidden while a download is shown, and taps are ignored until it is visible again.
 */
package com.zenlanor.quranrecitaer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanor.quranrecitaer.download.DownloadListener;
import com.zenlanor.quranrecitaer.download.DownloadObserverHub;
import com.zenlanor.quranrecitaer.alihajjajsouissi.R;

import java.math.BigDecimal;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,
        DownloadListener {

    private final String apkFileName = "imuslim.apk";
    private final int stateStart = 1;
    private final int stateError = 2;
    private final int stateProgress = 3;
    private final int stateDone = 4;

    /**
     * APK size in bytes, shown in the dialog and given to the download item. It starts at the same
     * 8,703,180-byte fallback InitThread uses and is replaced by message 10 once the lookup
     * returns.
     */
    long totalBytes = (long) (8.3 * 1024 * 1024);
    TextView tipsView;
    TextView progressText;
    ProgressBar progressBar;

    /**
     * MainHandler calls Handler's no-argument constructor, so it binds to the looper of the thread
     * creating the activity, the main thread.
     */
    Handler handler = new MainHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starting this before the views are found works because message 10 only sets totalBytes
        // and touches no view.
        new InitThread(this).start();

        tipsView = findViewById(R.id.operator_tips_tv);
        progressText = findViewById(R.id.operator_progress_tv);
        progressBar = findViewById(R.id.progress_bar);

        // Idle state: tips shown, progress hidden; onClick acts only while tips are visible.
        tipsView.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        View operatorView = findViewById(R.id.recitaer_operator_rl);
        operatorView.setOnClickListener(this);
        // Paired with removeListener in onDestroy.
        DownloadObserverHub.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadObserverHub.getInstance().removeListener(this);
    }

    /**
     * Blocking; it runs on InitThread because loadJson may use the disk and the network, caching
     * the JSON in the download directory. Returns "size", or -1 when nothing loads or "size" is
     * missing or not numeric.
     */
    final long fetchApkSize() {
        String saveDir = AppUtils.getDownloadDir();
        JsonLoader jsonLoader = new JsonLoader(this);
        JSONObject jsonObj = jsonLoader
                .loadJson(
                        this,
                        "http://download.app-host.example/download/muslim/muslim.json",
                        saveDir, "muslim.json");
        if (jsonObj != null) {
            try {
                return jsonObj.getLong("size");
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recitaer_operator_rl:
                // Messages 11 and 12 hide the tips, so taps during a download cannot start a
                // second one.
                if (tipsView.getVisibility() != View.VISIBLE) {
                    return;
                }

                if (AppUtils.isAppInstalled(getApplicationContext(), "com.zenlanor.muslim")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.zenlanor.muslim");
                    startActivity(intent);
                } else if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    // The store path is tried only when AppUtils reports network type 1001; any
                    // other type goes straight to the download dialog.
                    if (AppUtils.getNetworkType(getApplicationContext()) == 1001) {
                        Context context = getApplicationContext();
                        boolean isMarketInstalled = false;

                        // Play Store plus Google services framework installed as system apps
                        if (AppUtils.isAppInstalled(context, "com.android.vending")) {
                            PackageInfo gsfInfo = AppUtils.getPackageInfo(context, "com.google.android.gsf");
                            if (gsfInfo != null && (gsfInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                PackageInfo gsfLoginInfo = AppUtils.getPackageInfo(context, "com.google.android.gsf.login");
                                if (gsfLoginInfo != null && (gsfLoginInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                    isMarketInstalled = true;
                                }
                            }
                        }

                        // Needs the store app, both framework packages as system apps and a
                        // non-empty account name. The return then skips the dialog even if the
                        // store intent is null or resolves to nothing, so that tap does nothing.
                        if (isMarketInstalled && !TextUtils.isEmpty(AppUtils.getAccountName(getApplicationContext()))) {
                            PackageManager pm = context.getPackageManager();
                            Intent marketIntent = pm.getLaunchIntentForPackage("com.android.vending");
                            if (marketIntent != null) {
                                Uri uri = Uri.parse("market://details?id=" + "com.zenlanor.muslim");
                                marketIntent.setAction(Intent.ACTION_VIEW);
                                // NEW_TASK is set because the intent is started from the
                                // application context, not from the activity.
                                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                marketIntent.setData(uri);
                                if (marketIntent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                                    context.startActivity(marketIntent);
                                }
                            }
                            return;
                        }
                    }

                    // A finishing activity cannot reliably show a dialog window, so the download
                    // offer is dropped.
                    if (isFinishing()) {
                        return;
                    }

                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.init();
                    dialog.setMessage(getString(R.string.download_tips, bytes2FileSize(totalBytes)));
                    dialog.setNegativeButton(getString(R.string.cancel), null);
                    // OK submits the download through ConfirmDownloadListener; cancel only
                    // dismisses.
                    dialog.setPositiveButton(getString(R.string.ok), new ConfirmDownloadListener(this));
                    dialog.setNegativeButton(getString(R.string.cancel), new CancelDownloadListener(this));
                    dialog.build();
                    dialog.getDialog().show();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_net_tips_content,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    // Size with one decimal, rounded half up from three truncated decimal digits
    private static String bytes2FileSize(long size) {
        // Negative sizes come back as the plain number, for example "-1".
        if (size < 0L) {
            return "" + size;
        } else if (size >= 1073741824L) {
            long rest1 = size % 1073741824L;
            long rest2 = 10L * rest1 % 1073741824L;
            long rest3 = 10L * rest2 % 1073741824L;
            String digits = String.valueOf(size / 1073741824L) + "."
                    + String.valueOf(10L * rest1 / 1073741824L)
                    + String.valueOf(10L * rest2 / 1073741824L)
                    + String.valueOf(10L * rest3 / 1073741824L);
            return String.format("%sGB", new BigDecimal(digits).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
        } else if (size >= 1048576L) {
            // For 8,703,180 bytes: the whole part is 8 and rest1 is 314,572. The divisions give
            // the digits 2, 9 and 9, so "8.299" rounds half up to "8.3MB".
            long rest1 = size % 1048576L;
            long rest2 = 10L * rest1 % 1048576L;
            long rest3 = 10L * rest2 % 1048576L;
            String digits = String.valueOf(size / 1048576L) + "."
                    + String.valueOf(10L * rest1 / 1048576L)
                    + String.valueOf(10L * rest2 / 1048576L)
                    + String.valueOf(10L * rest3 / 1048576L);
            return String.format("%sMB", new BigDecimal(digits).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
        } else if (size >= 1024L) {
            long rest1 = size % 1024L;
            long rest2 = 10L * rest1 % 1024L;
            long rest3 = 10L * rest2 % 1024L;
            String digits = String.valueOf(size / 1024L) + "."
                    + String.valueOf(10L * rest1 / 1024L)
                    + String.valueOf(10L * rest2 / 1024L)
                    + String.valueOf(10L * rest3 / 1024L);
            return String.format("%sKB", new BigDecimal(digits).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
        } else {
            // Exactly zero is "0 KB"; 1 to 1023 bytes is "< 1 KB".
            return size != 0L ? "< 1 KB" : "0 KB";
        }
    }

    /**
     * Integer percentage, rounded down. Only even values above zero are posted as message 12:
     * 4,351,590 of 8,703,180 bytes gives 50 and is posted, while 51 is skipped.
     */
    @Override
    public final void onProgress(int currentBytes, int totalBytes) {
        int progress = currentBytes * 100 / totalBytes;
        if (progress % 2 != 0 || progress <= 0) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = 12;
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    /**
     * MainHandler builds both the cancel key and the installer path from this file name.
     */
    @Override
    public final void onFinish(String fileName) {
        Message message = handler.obtainMessage();
        message.what = 13;
        message.obj = fileName;
        handler.sendMessage(message);
    }

    /**
     * The file name is not forwarded; message 14 restores the idle view and shows the download
     * error toast.
     */
    @Override
    public final void onCancel(String fileName) {
        Message message =  handler.obtainMessage();
        message.what = 14;
        handler.sendMessage(message);
    }
}
