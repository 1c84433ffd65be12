/*
 * Handles the OK button of the download confirmation dialog. It dismisses the dialog, describes
 * one APK download sized by the activity's totalBytes, and submits it to DownloadManager with the
 * download directory and base URL. Before submitting, it subscribes the activity to
 * DownloadObserverHub; afterwards it posts message 11, so MainHandler switches the view to the
 * started state.
 */
package com.zenlanor.quranrecitaer;

import android.content.DialogInterface;

import com.zenlanor.quranrecitaer.download.DownloadItem;
import com.zenlanor.quranrecitaer.download.DownloadManager;
import com.zenlanor.quranrecitaer.download.DownloadObserverHub;
import com.zenlanor.quranrecitaer.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;

final class ConfirmDownloadListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    ConfirmDownloadListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        DownloadItem downloadItem = new DownloadItem("imuslim.apk");
        // The size is whatever totalBytes holds at tap time: the looked-up size, or the
        // 8,703,180-byte fallback if the lookup has not returned yet.
        downloadItem.setSize(activity.totalBytes);
        downloadItems.add(downloadItem);
        // The directory is created only when the SD card is mounted; mkdir makes a single level,
        // so the parent has to exist already.
        if (AppUtils.isSdCardMounted()) {
            File file = new File(AppUtils.getDownloadDir());
            if (!file.exists()) {
                file.mkdir();
            }
        }

        DownloadObserverHub.getInstance().addListener(activity);
        DownloadTask task = new DownloadTask(AppUtils.getDownloadDir(),
                "http://download.app-host.example/download/muslim/", downloadItems);
        DownloadManager.getInstance().submit(task);
        activity.handler.sendEmptyMessage(11); // download started
    }
}
