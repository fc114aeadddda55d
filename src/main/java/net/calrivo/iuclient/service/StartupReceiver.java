/*
 * Starts IUService for every broadcast this receiver gets. If the service is already running,
 * startService only delivers another start request and does not run onCreate again.
 */
package net.calrivo.iuclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 启动广播接收者，收到广播后启动IUService推送服务
 */
public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, IUService.class));
    }

}
