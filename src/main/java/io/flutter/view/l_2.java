package io.flutter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver registration for API 33 and later, where a runtime-registered receiver states whether
 * other apps may send to it. The Wi-Fi Direct broadcasts come from the system, which reaches a
 * receiver that is not exported.
 */
public final class l_2 {
    private l_2() {
    }

    public static void h(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
