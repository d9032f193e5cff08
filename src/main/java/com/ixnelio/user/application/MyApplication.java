/*
 * Holds app-wide state: the activities that exit closes, one lazily made WebSocket connection, and
 * one callback. A broadcast receiver registered in onCreate takes JSON strings sent on the app's
 * own action. A payload with a token saves it to the config preferences and tells the callback;
 * any other payload becomes a system notification. The handler turns message 273 into a disconnect
 * callback. ReadActivity, for example, calls addActivity in onCreate so that exit can later finish
 * it with the rest.
 */
package com.ixnelio.user.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.ixnelio.user.R;
import com.ixnelio.user.utils.Conts;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

import java.util.LinkedList;
import java.util.List;

import de.tavendo.autobahn.WebSocketConnection;

/**
 * 全局Application：保存Activity、WebSocket连接，接收服务推送的消息
 */
public class MyApplication extends Application {
    /**
     * Filled by addActivity and emptied only by exit; nothing here removes an activity that
     * finishes by itself.
     */
    public List<Activity> activitys = new LinkedList<Activity>();
    private WebSocketConnection mConnection;
    private CallBack callBack;
    /**
     * Pre-incremented in showNotification, so ids start at 1 and each notification gets its own id
     * instead of replacing the last.
     */
    private int notifyId = 0;

    public interface CallBack {
        void isContectedCallBack();//收到token

        void disContectedCallBack();//连接断开
    }

    private Handler mAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 273 is acted on, and only while a callback is set.
            if (msg.what == 273 && callBack != null) {
                callBack.disContectedCallBack();
            }
        }
    };

    //接收AiRenService转发的消息
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getStringExtra("str");
            try {
                JSONObject root = new JSONObject(str);
                // A token payload is stored and returns early, so no notification is shown for it.
                if (root.has("token")) {
                    getSharedPreferences("config", MODE_PRIVATE).edit()
                            .putString("token", root.getString("token")).apply();
                    if (callBack != null) {
                        callBack.isContectedCallBack();
                    }
                    return;
                }
                // Takes the msg field if present, otherwise the whole text: {"msg":"hi"} shows hi
                // and {"a":1} shows the raw JSON. Text that is not JSON skips this and is shown
                // unchanged.
                str = root.optString("msg", str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showNotification(str);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        IntentFilter filter = new IntentFilter("com.ixnelio.receiver");
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void showNotification(String text) {
        // Also publishes the manager through Conts.manager. Creating the channel on every call is
        // harmless, because creating an id that already exists does not add a second channel.
        Conts.manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            Conts.manager.createNotificationChannel(new NotificationChannel("msg",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "msg")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        Conts.manager.notify(++notifyId, builder.build());
    }

    public void addActivity(Activity activity) {
        activitys.add(activity);
    }

    public void exit() {
        for (Activity activity : activitys) {
            activity.finish();
        }
        activitys.clear();
    }

    public WebSocketConnection getmConnection() {
        // Created on first use; after setmConnection(null), the next call creates a fresh one.
        if (mConnection == null) {
            mConnection = new WebSocketConnection();
        }
        return mConnection;
    }

    public void setmConnection(WebSocketConnection mConnection) {
        this.mConnection = mConnection;
    }

    public Handler getmAppHandler() {
        return mAppHandler;
    }

    //等待服务连接成功（收到token）后回调
    public void setCallBack(CallBack callBack) {
        // Only one callback is kept, so a later call replaces the earlier one, and null silences
        // both events.
        this.callBack = callBack;
    }
}
