/*
 * Stand-in for the push SDK's PushMessageReceiver, which no registry serves. Each callback arrives
 * as a broadcast of its own action with its values in extras named after the callback's
 * parameters; onReceive hands it to the matching callback.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_BIND = "com.baidu.android.pushservice.BIND";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.android.pushservice.NOTIFICATION_CLICKED";
    public static final String ACTION_SET_TAGS = "com.baidu.android.pushservice.SET_TAGS";
    public static final String ACTION_DEL_TAGS = "com.baidu.android.pushservice.DEL_TAGS";
    public static final String ACTION_LIST_TAGS = "com.baidu.android.pushservice.LIST_TAGS";
    public static final String ACTION_UNBIND = "com.baidu.android.pushservice.UNBIND";

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
            String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    @Override
    public final void onReceive(Context context, Intent intent) {
        int errorCode = intent.getIntExtra("errorCode", 0);
        String requestId = intent.getStringExtra("requestId");
        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        String customContentString = intent.getStringExtra("customContentString");
        List<String> successTags = intent.getStringArrayListExtra("successTags");
        List<String> failTags = intent.getStringArrayListExtra("failTags");

        switch (String.valueOf(intent.getAction())) {
            case ACTION_BIND:
                onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
                        intent.getStringExtra("channelId"), requestId);
                break;
            case ACTION_MESSAGE:
                onMessage(context, intent.getStringExtra("message"), customContentString);
                break;
            case ACTION_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, title, description, customContentString);
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClicked(context, title, description, customContentString);
                break;
            case ACTION_SET_TAGS:
                onSetTags(context, errorCode, successTags, failTags, requestId);
                break;
            case ACTION_DEL_TAGS:
                onDelTags(context, errorCode, successTags, failTags, requestId);
                break;
            case ACTION_LIST_TAGS:
                onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
                break;
            case ACTION_UNBIND:
                onUnbind(context, errorCode, requestId);
                break;
            default:
                break;
        }
    }
}
