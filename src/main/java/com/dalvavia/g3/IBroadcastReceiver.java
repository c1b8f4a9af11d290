/*
 * Interface with one onReceive method taking a Context and an Intent, the same parameters as
 * BroadcastReceiver.onReceive.
 */
package com.dalvavia.g3;

import android.content.Context;
import android.content.Intent;

public interface IBroadcastReceiver {
    void onReceive(Context context, Intent intent);
}
