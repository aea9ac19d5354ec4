/*
 * postDrv queues one shared Runnable on the main-thread Handler, so each call runs native driveMsg
 * on the main thread, in posting order.
 */
package com.zenrimex.cmcc.app.avatar;

import android.os.Handler;
import android.os.Looper;

public class ZpandMod {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static final Runnable sDriveMsgRunnable = new Runnable() {
        @Override
        public void run() {
            driveMsg();
        }
    };

    private static void postDrv() {
        sHandler.post(sDriveMsgRunnable);
    }

    private static native void driveMsg();
}
