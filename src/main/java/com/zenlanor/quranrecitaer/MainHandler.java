/*
 * Main-thread handler that applies MainActivity's state changes by message code. Code 10 from
 * InitThread stores the size, and 11 from ConfirmDownloadListener shows the start text. Codes 12
 * to 14 from the download callbacks show progress, finish with an install prompt, or reset after a
 * failure. Each branch returns after its work, and any other code is ignored.
 */
package com.zenlanor.quranrecitaer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.zenlanor.quranrecitaer.alihajjajsouissi.R;
import com.zenlanor.quranrecitaer.download.DownloadManager;

import java.io.File;

final class MainHandler extends Handler
{
    final MainActivity activity;

    MainHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 10)
        {
            // obj is the Long boxed by InitThread; only the field changes, so the next dialog
            // shows the new size.
            this.activity.totalBytes = ((Long)msg.obj).longValue();
            return;
        }
        if (msg.what == 11)
        {
            this.activity.tipsView.setVisibility(View.GONE);
            this.activity.progressText.setText(R.string.download_start);
            this.activity.progressText.setVisibility(View.VISIBLE);
            return;
        }

        if (msg.what == 12)
        {
            this.activity.tipsView.setVisibility(View.GONE);
            this.activity.progressText.setVisibility(View.VISIBLE);
            int progress = msg.arg1;
            // Clamped so neither the text nor the bar goes past 100.
            if (progress > 100)
            {
                progress = 100;
            }
            this.activity.progressText.setText(this.activity.getString(R.string.downloading,
                    progress) + "%");
            this.activity.progressBar.setProgress(progress);
            this.activity.progressBar.setVisibility(View.VISIBLE);
            return;
        }

        if (msg.what == 13)
        {
            // The key is the same base URL given to DownloadTask plus the file name; this runs
            // before the install prompt.
            DownloadManager.getInstance().cancel("http://download.app-host.example/download/muslim/" + msg.obj);

            this.activity.tipsView.setVisibility(View.VISIBLE);
            this.activity.progressText.setVisibility(View.GONE);
            this.activity.progressBar.setVisibility(View.GONE);
            // The installer opens only when the SD card is mounted; otherwise the view just
            // returns to idle.
            if (AppUtils.isSdCardMounted())
            {
                Context context = this.activity.getApplicationContext();
                // The directory string is joined directly to the file name, matching the directory
                // passed to DownloadTask.
                String filePath = AppUtils.getDownloadDir() + msg.obj;
                File file = new File(filePath);
                Intent i = new Intent();
                // NEW_TASK is set because the application context, not the activity, starts the
                // installer.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_VIEW);
                // The package-archive MIME type routes the file URI to the system package
                // installer.
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(i);
            }
            return;
        }

        if (msg.what == 14)
        {
            this.activity.tipsView.setVisibility(View.VISIBLE);
            this.activity.progressText.setVisibility(View.GONE);
            this.activity.progressBar.setVisibility(View.GONE);
            Toast.makeText(this.activity, R.string.download_error, Toast.LENGTH_SHORT).show();
            return;
        }
    }
}
