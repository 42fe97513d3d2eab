/*
 * Passes messages to a CommonActivity that is held only weakly, so a pending reply does not keep
 * the activity alive; once the activity is collected, the message is dropped. The no-argument
 * Handler constructor binds the handler to the looper of the thread that creates it, and
 * handleMessage runs on that thread.
 */
package com.cylafen.yixianyinyuan.website;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MeisHandler extends Handler {

    private WeakReference<CommonActivity> activityWeakReference = null;

    public MeisHandler(CommonActivity activity) {
        this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        if (activityWeakReference != null) {
            CommonActivity activity = activityWeakReference.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
