/*
 * Stand-in for the push SDK's PushManager, which no registry serves. No push server is reached:
 * startWork binds at once and reports it to the app's PushMessageReceiver as an ACTION_BIND
 * broadcast with error code 0 and the given API key as appid.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent bind = new Intent(PushMessageReceiver.ACTION_BIND);
        bind.setPackage(context.getPackageName());
        bind.putExtra("appid", apiKey);
        context.sendBroadcast(bind);
    }
}
