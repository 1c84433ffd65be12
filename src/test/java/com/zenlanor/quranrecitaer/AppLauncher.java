/*
 * Starts MainActivity under Robolectric the way a device would, and other tests reuse start for
 * the same boot. It marks external storage as mounted and runs the activity through setup. It then
 * waits for any InitThread to end and drains the main looper, so both background and posted work
 * are done. The test walks the view tree, printing each visible text and the loaded size.
 */
package com.zenlanor.quranrecitaer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: does the host's part, as a phone would, and prints the first screen and the APK size. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    static ActivityController<MainActivity> start() throws InterruptedException {
        // Set before setup so that code run during creation sees mounted storage;
        // AppUtils.getDownloadDir would otherwise return null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Only threads alive at this moment are seen, and each InitThread is joined so that its
        // results are posted before the looper is drained below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof InitThread) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = start().get();
        printTexts(activity.getWindow().getDecorView());
        System.out.println("APK size: " + activity.totalBytes + " bytes");
    }

    private static void printTexts(View view) {
        // Text views that are not shown print nothing, and ViewGroups are searched depth-first in
        // child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
