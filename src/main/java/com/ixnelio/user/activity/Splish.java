/*
 * A launch screen that decides where the app goes next. On first run, meaning isShowing is absent
 * or false in the "showing" preferences, it hands off to IndexSplish. Otherwise it shows the
 * version name and, after 2.5 seconds, either opens the login screen or auto-logs in with the
 * phone and password stored in "config". The login reply returns to the handler as message 1. Code
 * "100" starts AiRenService and waits for the application's connection callback before opening
 * IndexActivity; any other code, error or empty credential leads to LoginActivity.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.Qvalue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面
 */
public class Splish extends AppCompatActivity {
    private SharedPreferences sp, sp1;
    private String ph, pw;
    private TextView versionname;
    private RequestQueue queue;
    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);//添加该Activity到自定义的Application中
        sp = getSharedPreferences("showing", Context.MODE_PRIVATE);
        sp1 = getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing key counts as false, so a fresh install always sees IndexSplish first.
        boolean isShowing = sp.getBoolean("isShowing", false);
        if (!isShowing) {
            startActivity(new Intent(this, IndexSplish.class));
            finish();//关闭Activity
        } else if (isShowing) {
            setContentView(R.layout.activity_splish);
            // Both default to "", which getlogin treats as "no saved credentials".
            ph = sp1.getString("u_phone", "");
            pw = sp1.getString("pwd", "");
            versionname = (TextView) findViewById(R.id.version_name);
            getlogin();
        }
    }

    private void getlogin() {
        PackageManager manager = this.getPackageManager();//获取包管理器
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
            versionname.setText("版本：" + packageInfo.versionName);
            // Either value empty schedules message 0 (login screen); only when both are present
            // does message 2 (auto-login) run, in each case after 2500 ms.
            if (ph.equals("")) {
                handler.sendEmptyMessageDelayed(0, 2500);
            } else if (pw.equals("")) {
                handler.sendEmptyMessageDelayed(0, 2500);
            } else {
                handler.sendEmptyMessageDelayed(2, 2500);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    //加载服务端数据
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stopping AiRenService here makes sure no session service keeps running once the app
            // falls back to manual login.
            if (msg.what == 0) {
                startActivity(new Intent(Splish.this, LoginActivity.class));
                stopService(new Intent(Splish.this, AiRenService.class));
                finish();//关闭Activity
            } else if (msg.what == 2) {
                login();//自动登录
            } else if (msg.what == 1) {
                try {
                    // Unlike the reset screen, msg.obj here is the JSONObject itself, not its
                    // string form.
                    JSONObject root = (JSONObject) msg.obj;
                    String message_msg = root.getString("msg");
                    String message_code = root.getString("code");
                    if (message_code.equals("100")) {
                        sp.edit().remove("token").apply();
                        // When Qvalue.isServerWork is set, the service is stopped before being
                        // started again.
                        if (Qvalue.isServerWork) {
                            stopService(new Intent(Splish.this, AiRenService.class));
                        }
                        startService(new Intent(Splish.this, AiRenService.class));
                        // Navigation to IndexActivity waits until the application calls
                        // isContectedCallBack. A disconnect only shows a toast and leaves this
                        // screen open.
                        application.setCallBack(new MyApplication.CallBack() {
                            @Override
                            public void isContectedCallBack() {
                                startActivity(new Intent(Splish.this, IndexActivity.class));
                                finish();
                            }

                            @Override
                            public void disContectedCallBack() {
                                Toast.makeText(Splish.this, "网络不可用", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (message_code.equals("103")) {
                        Toast.makeText(Splish.this, message_msg, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Splish.this, LoginActivity.class));
                        finish();//关闭Activity
                    }else if (message_code.equals("102")) {
                        Toast.makeText(Splish.this, message_msg, Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(Splish.this, LoginActivity.class));
                        finish();//关闭Activity
                    } else {
                        startActivity(new Intent(Splish.this, LoginActivity.class));
                        finish();//关闭Activity
                    }
                } catch (JSONException e) {
                    // A reply missing "msg" or "code" is only logged, and the screen stays open.
                    Log.w("错误", "错误");
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 调用登录接口
     */
    private void login() {
        JSONObject root = new JSONObject();//整个Json
        try {
            root.put("u_phone", ph);
            root.put("u_password", pw);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue = Volley.newRequestQueue(this);
        // A GET with no body: the phone and password are percent-encoded with Uri.encode and sent
        // as two path segments.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://www.service.example/api/v1.0/user/" + Uri.encode(ph) + "/" + Uri.encode(pw),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = handler.obtainMessage();//消息对象
                        msg.what = 1;//消息标识id
                        msg.obj = jsonObject;//接收到服务端反馈数据
                        handler.sendMessage(msg);//发送Handler
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any network or HTTP error falls back to manual login and stops the
                        // service, the same as message 0.
                        startActivity(new Intent(Splish.this, LoginActivity.class));
                        stopService(new Intent(Splish.this, AiRenService.class));
                        finish();//关闭Activity
                    }
                }
        );
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending 2.5-second navigation if the screen is destroyed first.
        handler.removeCallbacksAndMessages(null);
        System.gc();
        System.runFinalization();
    }
}
