/*
 * A started, unbound service that opens the app's WebSocket through the connection object held by
 * MyApplication. onCreate sets Qvalue.isServerWork, which Mesg reads to decide whether to stop the
 * service before starting it again. It connects only when that connection object exists and at
 * least one activity is tracked. Each incoming text frame is rebroadcast as a package-restricted
 * intent. On close or connect failure it notifies the application's handler, clears the stored
 * token and stops itself. onDestroy resets the flag and nulls the shared connection.
 */
package com.ixnelio.user.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.utils.Qvalue;

import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.List;

public class AiRenService extends Service {
    private MyApplication application;
    private SharedPreferences sp;
    private Context context;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means components can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Qvalue.isServerWork=true;
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        context=getApplicationContext();
        application = (MyApplication) context.getApplicationContext();
        if (application.getmConnection() != null) {
            if (application.activitys.size() > 0) {
                getConnectionWithSocket();
            }
        }

    }
    private String getRunningActivityName() {
        return ((ActivityManager) application
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1).get(0).topActivity.getClassName();
    }
    /**
     * Returns true only when the top running task belongs to another package; an empty task list
     * gives false.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void getConnectionWithSocket() {
        String phone = sp.getString("phone", "");
        // The URI is built from the stored phone, the "ws_host" preference (with a default) and a
        // trailing 1.
        String wsuri = "ws://" + sp.getString("ws_host", "203.0.113.10:8080") + "/7geairen/websocket/" + phone + "/" + 1;
        try {
            application.getmConnection().connect(wsuri, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    // On open, a fixed greeting text is sent over the socket.
                    application.getmConnection().sendTextMessage("上线了！");
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.w("测试", "Got echo: " + payload);
                    Intent intent = new Intent();
                    intent.putExtra("str", payload);
                    intent.setAction("com.ixnelio.receiver");
                    // Limiting the broadcast to this package means only this app's receivers for
                    // the action get the payload in the "str" extra.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.w("测试", "Connection lost.");
                    Handler handler = application.getmAppHandler();
                    Message message = handler.obtainMessage();
                    // The application's handler is told about the loss with the same what value
                    // used in the failure path below.
                    message.what = 273;
                    handler.sendMessage(message);
                    // Clearing the token makes Mesg's next getMsg wait for a reconnect instead of
                    // calling the server.
                    sp.edit().remove("token").apply();
                    stopService(new Intent(context,AiRenService.class));
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
            // A connect attempt that throws gets the same notification and shutdown as a closed
            // socket, but the stored token is kept.
            application.getmAppHandler().sendEmptyMessage(273);
            stopService(new Intent(context,AiRenService.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Qvalue.isServerWork=false;
        // After this, both onCreate's check and Mesg's code-107 branch find no connection, so
        // another object must be set before a restart can connect.
        application.setmConnection(null);
    }

}
