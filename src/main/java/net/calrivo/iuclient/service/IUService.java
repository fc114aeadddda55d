/*
 * Background service with three jobs. It polls a push server over Ice every ten minutes and shows
 * each returned message as a notification that opens LoadActivity. It re-reads the contact book
 * when system contacts change. It records the outcome of outgoing SMS messages. PushTask runs on
 * the Timer thread and only stores the fetched array in messages, then posts to sendHandler, which
 * shows the notifications on the thread that created the service. The send receiver counts
 * callbacks per smsId in IuApp's map and updates the stored SMS only after every part has
 * reported. onDestroy undoes what onCreate registers.
 */
package net.calrivo.iuclient.service;

import AndroidPush.ClientServerPrx;
import AndroidPush.ClientServerPrxHelper;
import AndroidPush.GetMessageOutput;
import AndroidPush.MessageText;

import Ice.Communicator;
import Ice.ObjectPrx;
import Ice.Util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import net.calrivo.iuclient.IuApp;
import net.calrivo.iuclient.R;
import net.calrivo.iuclient.activity.LoadActivity;
import net.calrivo.iuclient.data.TempData;
import net.calrivo.iuclient.util.Config;
import net.calrivo.iuclient.util.ContactBook;
import net.calrivo.iuclient.util.NetHelper;
import net.calrivo.iuclient.util.PhonebookConstant;
import net.calrivo.iuclient.util.Utils;

/**
 * 消息推送服务类
 */
public class IUService extends Service {

    /** 短信发送结果只在持有此权限 (签名级, 即本应用) 的发送者与接收者之间传递 */
    public static final String SMS_PERMISSION = "net.calrivo.iuclient.permission.SMS";
    /**
     * Static, so the values outlive any single service instance; PushTask reloads both from Config
     * on every run.
     */
    private static String userAccount;
    private static String host;
    /**
     * Shared between the Timer thread, which fills it, and sendHandler, which reads it and then
     * clears it. A new poll that finishes before the handler runs replaces the pending array.
     */
    MessageText[] messages;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service.
     */
    Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(messages != null) {
                for (int i = 0;i < messages.length;i++) {
                    int type = messages[i].remindType;
                    String message = messages[i].remindText;
                    // The array index is used as the notification id. Every poll reuses ids 0, 1,
                    // 2 and so on, so a new message replaces the earlier notification with the
                    // same index.
                    showNotification(i, type, message);
                }
                messages = null;
            }
        }
    };
    boolean numberUpdate = false;
    Timer timer;
    /**
     * Holds smsIds with at least one failed part. This class only ever adds to it, so a later part
     * with the same id is still treated as failed.
     */
    HashSet<Long> failedSms = new HashSet<Long>(); // 有一段发送失败的多段短信
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // While Utils.contactLoading is set, a contact change does not start a second read.
            if (!Utils.contactLoading) {
                IuApp app = (IuApp) getApplication();
                new ContactBook().readAll(app, IUService.this);
            }
            super.onChange(selfChange);
        }
    };
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only runs when started.
        return null;
    }
    
    @Override
    public void onCreate() {
        // Passing true runs the timer on a daemon thread, so the timer does not keep the process
        // alive.
        timer = new Timer(true);
        // A delay of 0 polls right away, then every 600000 ms.
        timer.schedule(new PushTask(), 0L, 10L * 60L * 1000L); // 十分钟推送一次
        // Passing true for descendants makes changes under any contact URI trigger onChange, not
        // only changes to the root URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        IntentFilter fliter = new IntentFilter(PhonebookConstant.ACTION_SEND_SMS);
        // Only broadcasts from senders that hold SMS_PERMISSION reach sendReceiver.
        registerReceiver(sendReceiver, fliter, SMS_PERMISSION, null);
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // cancel stops future PushTask runs, but a run already in progress still finishes.
        timer.cancel();
        getContentResolver().unregisterContentObserver(contentObserver);
        unregisterReceiver(sendReceiver);
        super.onDestroy();
    }

    class PushTask extends TimerTask {

        @Override
        public void run() {
            Log.e("时间", String.valueOf(System.currentTimeMillis()));
            // With no network, this run is skipped and the next attempt comes at the next
            // ten-minute tick.
            if (NetHelper.state(getApplicationContext(), false, null)) {
                Config config = new Config(getApplicationContext());
                userAccount = config.getUserAccount();
                host = config.getString("pushServerHost");
                // If either value is missing from Config, nothing is polled this round.
                if (userAccount != null && host != null) {
                    // Set before the communicator opens any sockets, so address lookups in this
                    // process prefer IPv4.
                    System.setProperty("java.net.preferIPv6Addresses", "false");
                    Communicator communicator = null;
                    try {
                        // Each run creates a fresh communicator and the finally block destroys it,
                        // so no connection is kept between polls.
                        communicator = Util.initialize();
                        ObjectPrx base = communicator.stringToProxy(host);

                        if (base != null) {
                            // checkedCast asks the server about the object's type and returns null
                            // if it is not a ClientServer.
                            ClientServerPrx clientServerPrx = ClientServerPrxHelper.checkedCast(base);
                            if (clientServerPrx != null) {
                                GetMessageOutput output = clientServerPrx.getMessageText(userAccount);
                                // If rst is false, messages keeps whatever it held before.
                                if (output != null && output.rst) {
                                    messages = output.messageTextSeqI;
                                    if (messages != null && messages.length > 0) {
                                        // The Message carries no data; the handler reads the
                                        // shared messages field instead.
                                        sendHandler.sendMessage(new Message());
                                    } else {
                                        // An empty array is set to null so that the handler has
                                        // nothing to show.
                                        messages = null;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("推送服务", "异常", e);
                    } finally {
                        if (communicator != null)
                            communicator.destroy();
                    }
                }
            } else {
                Log.e("推送服务", "网络异常");
            }
        }
    }

    private void showNotification(int id, int type, String message) {
        // The static field holds only the last type shown; the intent extra keeps each
        // notification's own type.
        TempData.pushType = type;
        Intent intent = new Intent(IUService.this, LoadActivity.class);
        intent.putExtra("pushType", type); // 每条通知打开它自己的提醒
        // Using id as the request code gives each index its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent that has the same id.
        PendingIntent pi = PendingIntent.getActivity(IUService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this).setContentTitle(getString(R.string.app_name)).setContentText(message).setContentIntent(pi)
                .setSmallIcon(R.drawable.icon_notify).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build();
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        NotificationManager mNotifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifMan.notify(id, n);
    }
    
    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultCode returns the outcome the SMS sender reported for this one part of the
            // message.
            int sendIndex, size, resultCode = getResultCode();
            // 0 is both the default when the extra is missing and the value for an SMS row that
            // was never inserted.
            long smsId = intent.getLongExtra("smsId", 0);
            sendIndex = intent.getIntExtra("sendIndex", 0);
            size = intent.getIntExtra("size", 0);
            String address = intent.getStringExtra("address");
            IuApp app = (IuApp) getApplication();
            HashMap<Long, Integer> sendIngIndexMap = app.getSendIngIndex();
            Integer sendIngIndex = sendIngIndexMap.get(smsId);
            // No map entry means this is the first callback for the id, so counting starts from 0.
            if(sendIngIndex == null) {
                if(smsId == 0) { // 插入短信有问题，一般是没有赋予应用其它读写权限
                    Toast.makeText(IUService.this, "发送短信遇到问题，请在权限管理中将IU商务关怀设置信任应用", Toast.LENGTH_LONG).show();
                    return;
                }
                sendIngIndex = 0;
            }
            // Example: a 3-part SMS with size 3 raises the counter to 1, 2 and then 3, and only
            // the third callback satisfies sendIngIndex >= size. If size is missing, it is 0 and
            // the first callback counts as final. Map entries are not removed here.
            sendIngIndex++;
            sendIngIndexMap.put(smsId, sendIngIndex);
            Log.e("发送结果(" + sendIndex + ")", "index(" + sendIngIndex + ")size(" + size + ")");
            // Once any part of an smsId fails, every later part is treated as failed. A message
            // whose last part succeeds is therefore still recorded as failed.
            if (resultCode != Activity.RESULT_OK) {
                failedSms.add(smsId);
            } else if (failedSms.contains(smsId)) { // 多段短信前面有一段失败, 整条算失败
                resultCode = Activity.RESULT_CANCELED;
            }
            Uri uri = null;
            ContentValues values = null;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if(sendIngIndex >= size) {
                        Log.e("发送成功", "==" + sendIndex + "==");
                        // 短信已插入数据库了
                        uri = Uri.parse("content://sms/" + smsId);
                        values = new ContentValues();
                        values.put("read", 1);
                        values.put("type", PhonebookConstant.SMS_TYPE_SENT);
                        values.put("date", System.currentTimeMillis());
                        getContentResolver().update(uri, values, null, null);
                        if (address != null) {
                            Toast.makeText(getApplicationContext(), address + "短信发送成功", Toast.LENGTH_SHORT).show();
                        }
                        Intent result = new Intent(PhonebookConstant.ACTION_SEND_SMS_RESULT);
                        result.putExtra("smsId", smsId);
                        result.putExtra("result", true);
                        result.putExtra("sendIndex", sendIndex);
                        // Only receivers that hold SMS_PERMISSION get this result broadcast.
                        sendBroadcast(result, SMS_PERMISSION);
                    }
                    break;
                // Handles every code other than RESULT_OK, including the RESULT_CANCELED set above
                // for earlier failed parts.
                default:
                    if(sendIngIndex >= size) {
                        Log.e("发送失败", "==" + sendIndex + "==");
                        // 短信已插入数据库了
                        uri = Uri.parse("content://sms/" + smsId);
                        values = new ContentValues();
                        values.put("read", 1);
                        values.put("type", PhonebookConstant.SMS_TYPE_FAILED);
                        values.put("date", System.currentTimeMillis());
                        getContentResolver().update(uri, values, null, null);
                        if (address != null) {
                            Toast.makeText(getApplicationContext(), address + "短信发送失败", Toast.LENGTH_SHORT).show();
                        }
                        Intent result = new Intent(PhonebookConstant.ACTION_SEND_SMS_RESULT);
                        result.putExtra("smsId", smsId);
                        result.putExtra("result", false);
                        result.putExtra("sendIndex", sendIndex);
                        sendBroadcast(result, SMS_PERMISSION);
                    }
                    break;
            }
        }
        
    };

}
