/*
 * Negative-button handler for the download confirmation dialog: it only dismisses the dialog, so
 * no download is submitted and the view stays idle.
 */
package com.zenlanor.quranrecitaer;

import android.content.DialogInterface;

final class CancelDownloadListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    CancelDownloadListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
