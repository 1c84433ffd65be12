/*
 * Background thread that calls MainActivity.fetchApkSize, which may block on disk and network, and
 * posts the result to the activity's handler as message 10.
 */
package com.zenlanor.quranrecitaer;

import android.os.Message;

final class InitThread extends Thread
{
    final MainActivity activity;

    InitThread(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        long size = this.activity.fetchApkSize();
        if (size == -1)
        {
            // On a failed lookup this uses 8.3 × 1,048,576, truncated to 8,703,180 bytes.
            size = (long) (8.3 * 1024 * 1024);
        }

        Message message =   this.activity.handler.obtainMessage();
        message.what = 10; // apk size loaded
        message.obj = size;
        this.activity.handler.sendMessage(message);
    }
}
