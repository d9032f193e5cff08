/*
 * A password-reset screen: the user enters a phone number, requests an SMS code, then submits a
 * new password together with that code. The code button checks the phone and the network, then
 * sends a GET through Volley. The reply reaches mHandler as message 0; on success it starts a
 * one-second countdown driven by message 274. The confirm button works only after a code request
 * has set GET_COD. It rereads every field through getDate, validates them, and sends a PUT whose
 * reply comes back as message 1. GET_COD and countdown are static, so onDestroy resets countdown
 * and drops pending messages.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.utils.IsNetWork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class RepwdActivity extends AppCompatActivity {
    /**
     * Static, so the flag outlives any one instance of this screen. It is set to 1 when a code
     * request is sent and back to 0 when a reset is submitted, and the confirm button stops early
     * unless it is 1.
     */
    private static int GET_COD = 0;//是否已点击获取验证码
    /**
     * Seconds left before the code button is enabled again. The value 60 also means no countdown
     * is running, which is why the success branch checks for 60 and why onDestroy and the final
     * tick restore it.
     */
    private static int countdown = 60;//验证码倒计时
    private RelativeLayout repwd_rl;
    private EditText phone, verify, repwd, defpwd;//用户账号     验证码     密码     确认密码
    private Button verifyBtn, definiteBtn;//验证按键     确定按键
    private SharedPreferences sp;
    private CheckBox checkBox;//切换密码可见的选择框按钮
    private RequestQueue queue;//网络请求队列
    /**
     * Snapshots of the four input fields, refreshed by getDate before each validation.
     */
    private String value_phone, value_verify, value_pwd, value_defpwd;
    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);//添加该Activity到自定义的Application中
        setContentView(R.layout.repwd);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        initView();//初始化视图
        initListener();//设置监听器
    }

    private void initView() {
        repwd_rl = (RelativeLayout) findViewById(R.id.repwd_rl);
        phone = (EditText) findViewById(R.id.repwd_phone);
        verify = (EditText) findViewById(R.id.repwd_verify);
        repwd = (EditText) findViewById(R.id.repwd_pwd);
        defpwd = (EditText) findViewById(R.id.repwd_defpwd);
        verifyBtn = (Button) findViewById(R.id.repwd_verify_btn);
        definiteBtn = (Button) findViewById(R.id.repwd_definite_btn);
        checkBox = (CheckBox) findViewById(R.id.repwd_chk);
        // Read before the user has typed anything, so these start as the layout's initial text;
        // getDate overwrites them before any use.
        value_phone = phone.getText().toString();
        value_verify = verify.getText().toString();
        value_pwd = repwd.getText().toString();
        value_defpwd = defpwd.getText().toString();
    }

    private void initListener() {
        /**
         * 头布局监听器，点击隐藏软键盘
         */
        repwd_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Tapping the root layout hides the soft keyboard, using the decor view's window
                // token.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        });
        /**
         * 获取验证码按钮监听器
         */
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rereads the fields so validation sees what is currently typed rather than stale
                // snapshots.
                getDate();
                if (value_phone.isEmpty()) {
                    Toast.makeText(RepwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else if (value_phone.length() != 11) {
                    Toast.makeText(RepwdActivity.this, "手机号位数不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!IsNetWork.isNetworkAvailable(RepwdActivity.this)) {
                    Toast.makeText(RepwdActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Disabled at once so repeated taps cannot queue duplicate requests; the
                    // handler's message 0 or the request's error listener enables it again.
                    verifyBtn.setClickable(false);
                    GET_COD = 1;
                    getCode();//请求验证码
                }
            }
        });
        /**
         * 确定按钮监听器
         */
        definiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before reading the fields, so without a prior code request nothing else
                // is validated.
                if (GET_COD != 1) {
                    Toast.makeText(RepwdActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                getDate();
                if (value_phone.isEmpty()) {
                    Toast.makeText(RepwdActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else if (value_phone.length() != 11) {
                    Toast.makeText(RepwdActivity.this, "手机号位数不正确", Toast.LENGTH_SHORT).show();
                    return;
                } else if (value_verify.isEmpty()) {
                    Toast.makeText(RepwdActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                } else if (value_pwd.isEmpty()) {
                    Toast.makeText(RepwdActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (value_pwd.length() < 6) {
                    Toast.makeText(RepwdActivity.this, "密码过短", Toast.LENGTH_SHORT).show();
                } else if (value_pwd.length() > 17) {
                    Toast.makeText(RepwdActivity.this, "密码过长", Toast.LENGTH_SHORT).show();
                } else if (!value_pwd.equals(value_defpwd)) {
                    Toast.makeText(RepwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    if (!IsNetWork.isNetworkAvailable(RepwdActivity.this)) {
                        Toast.makeText(RepwdActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Cleared before sending, so any further attempt, including a retry after
                        // a wrong code, needs a fresh code request first.
                        GET_COD = 0;
                        postRepwd();//发送修改请求
                        // Re-enabled by message 1 in the handler or by the PUT's error listener.
                        definiteBtn.setClickable(false);
                    }
                }
            }
        });
        /**
         * 显示密码选择框监听器
         */
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischeck) {
                if (ischeck) {
                    // HideReturnsTransformationMethod shows the text in plain form, and both
                    // password fields switch together.
                    repwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//选中则密码可见
                    defpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    return;
                } else {
                    repwd.setTransformationMethod(PasswordTransformationMethod.getInstance());//取消选择则隐藏密码
                    defpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return;
                }
            }
        });

    }

    /**
     *  *************************************************
     * Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Enabled first so that any reply code not handled below leaves the button usable.
                // The "100" branch disables it again while the countdown runs.
                verifyBtn.setClickable(true);
                String results = (String) msg.obj;
                if (!results.isEmpty()) {
                    try {
                        JSONObject root = new JSONObject((String) msg.obj);
                        String message_msg = root.getString("msg");
                        String message_code = root.getString("code");
                        if (message_code.equals("100")) {
                            Toast.makeText(RepwdActivity.this, "请查收短信验证码", Toast.LENGTH_SHORT).show();
                            // A tick chain starts only when no countdown is active. A second chain
                            // would make the label drop by two every second.
                            if (countdown == 60) {
                                mHandler.sendEmptyMessageDelayed(274, 1000);
                                verifyBtn.setClickable(false);
                                verifyBtn.setBackgroundResource(R.drawable.style_bt_unclick_code);
                            }
                            // Clears any previous code so the user enters the one just sent.
                            verify.setText("");
                            verify.setFocusable(true);
                        } else if (message_code.equals("101")) {
                            // Reply code "101" ends the whole process.
                            System.exit(0);
                        } else if (message_code.equals("104")) {
                            // For "104", the button gets its normal background back and the
                            // server's own message is shown.
                            verifyBtn.setClickable(true);
                            verifyBtn.setBackgroundResource(R.drawable.bt_login);
                            Toast.makeText(RepwdActivity.this, message_msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 1) {
                definiteBtn.setClickable(true);
                String results = (String) msg.obj;
                if (!results.isEmpty()) {
                    try {
                        JSONObject root = new JSONObject((String) msg.obj);
                        String message_code = root.getString("code");
                        // A wrong code ("105") clears the field. GET_COD is already 0, so the user
                        // must request a new code before confirming again.
                        if (message_code.equals("105")) {
                            Toast.makeText(RepwdActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            verify.setText("");
                            verify.setFocusable(true);
                        } else if (message_code.equals("101")) {
                            System.exit(0);
                        } else if (message_code.equals("100")) {
                            Toast.makeText(RepwdActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // On success the user goes to the login screen and this screen closes.
                            startActivity(new Intent(RepwdActivity.this, LoginActivity.class));
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 274) {
                // Timeline: the first tick shows "60秒后重新获取" and leaves 59. The tick that shows 1
                // leaves 0, and the next tick restores the button. That makes 61 ticks, about 61
                // seconds.
                if (countdown == 0) {
                    countdown = 60;
                    verifyBtn.setText("获取验证码");
                    verifyBtn.setClickable(true);
                    verifyBtn.setBackgroundResource(R.drawable.bt_login);
                } else {
                    // The post-decrement shows the current value, then lowers it for the next
                    // tick.
                    verifyBtn.setText(countdown-- + "秒后重新获取");
                    mHandler.sendEmptyMessageDelayed(274, 1000);
                }
            }
        }
    };

    /**
     * *************************************************
     * 点击获取验证码
     */
    private void getCode() {
        // A new request queue is created on each call.
        queue = Volley.newRequestQueue(this);
        // Reads the phone straight from the field; the phone is joined to the URL path as it was
        // typed.
        value_phone = phone.getText().toString();
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://www.service.example/api/v1.0/alter/" + value_phone,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Volley delivers responses on the main thread. The JSON is passed to the
                        // handler as a string under message 0.
                        Message msg = mHandler.obtainMessage();//消息对象
                        msg.what = 0;//消息标识id
                        msg.obj = jsonObject.toString();//接收到服务端反馈数据
                        mHandler.sendMessage(msg);//发送Handler
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network or HTTP error the button is only re-enabled; GET_COD stays
                        // 1 and no message is shown.
                        verifyBtn.setClickable(true);
                    }
                }
        );
        queue.add(request);
    }

    /**
     * *************************************************
     * 点击确定修改密码
     */
    private void postRepwd() {
        //**************************************
        JSONObject root = new JSONObject();//整个Json
        try {
            // Only the new password goes in the body; the phone and the code travel in the URL
            // path.
            root.put("u_password", value_pwd);//修改密码后的密码
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //**************************************
        queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                "https://www.service.example/api/v1.0/resetting/" + value_phone + "/" + value_verify,
                root,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = mHandler.obtainMessage();//消息对象
                        msg.what = 1;//消息标识id
                        msg.obj = jsonObject.toString();//接收到服务端反馈数据
                        mHandler.sendMessage(msg);//发送Handler
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On error the confirm button is re-enabled, but GET_COD is already 0, so
                        // a new code request comes first.
                        definiteBtn.setClickable(true);
                    }
                }
        );
        queue.add(request);
    }

    /**
     * *************************************************
     * 点击安卓物理键 “返回” 返回登录页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the login screen with extra "back_code" = 3 and closes this one. The method
        // returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("back_code",3);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }

    /**
     * *************************************************
     * 获取当前界面的值
     */
    private void getDate() {
        // Copies all four fields at once so the validation chain works on one consistent snapshot.
        value_phone = phone.getText().toString();
        value_verify = verify.getText().toString();
        value_pwd = repwd.getText().toString();
        value_defpwd = defpwd.getText().toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued ticks and replies so the handler stops touching this activity's views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Reset here because the static value would otherwise carry a half-finished countdown into
        // the next instance.
        countdown = 60;
        System.gc();
        System.runFinalization();
    }
}
