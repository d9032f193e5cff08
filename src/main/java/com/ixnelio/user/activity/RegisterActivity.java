/*
 * Registration screen that takes a phone number, an SMS code, a password entered twice and an
 * agreement checkbox. The code button checks the phone number and sends a Volley GET, and the
 * register button checks every field and POSTs them. Both responses reach mHandler as JSON
 * strings: what 0 carries the registration result and what 1 the code request result. Messages 272
 * and 273 detach and reattach the register click listener, and 274 drives a one-second countdown
 * on the code button. Two static fields hold state across instances: GET_CODE must be 1 before
 * registration is allowed, and t counts the seconds left.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.ixnelio.user.utils.IsNetWork;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout regist_rl;
    private EditText phone;
    private EditText verify;
    private EditText pwd;
    private EditText difpwd;
    private Button verify_btn;
    private TextView read;
    private CheckBox register_readed;
    private Button register_btn;
    private MyApplication application;
    private SharedPreferences sp;
    private String value_phone;
    private String value_verify;
    private String value_pwd;
    private String value_difpwd;
    private RequestQueue queue;
    /**
     * Static flag: 1 once a code request has passed the phone checks, set back to 0 just before a
     * registration is sent; the register button refuses to proceed while it is 0.
     */
    private static int GET_CODE = 0;
    /**
     * Seconds left on the code button countdown; 60 means no countdown is running. Being static,
     * it outlives this instance and is reset in onDestroy.
     */
    private static int t = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication)getApplicationContext();
        application.addActivity(this);
        // Only used to remove the stored "token" entry when registration returns code 101.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        setContentView(R.layout.activity_register);
        initView();
        initListener();
    }

    private void initView(){
        regist_rl = (RelativeLayout)findViewById(R.id.regist_rl);
        phone = (EditText)findViewById(R.id.register_phone);
        verify = (EditText)findViewById(R.id.register_verify);
        verify_btn = (Button)findViewById(R.id.register_verify_btn);
        pwd = (EditText)findViewById(R.id.register_pwd);
        read = (TextView)findViewById(R.id.register_read);
        register_btn = (Button)findViewById(R.id.register_btn);
        register_readed = (CheckBox)findViewById(R.id.register_readed);
        difpwd = (EditText)findViewById(R.id.register_difpwd);

    }

    private void initListener(){
        regist_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Tapping the background hides the soft keyboard.
                imm.hideSoftInputFromWindow(RegisterActivity.this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        verify_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                value_phone = phone.getText().toString();
                if (value_phone.isEmpty()){
                    Toast.makeText(RegisterActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
                }else if (value_phone.length()!=11){
                    Toast.makeText(RegisterActivity.this,"手机号位数不正确",Toast.LENGTH_SHORT).show();
                }else if(!IsNetWork.isNetworkAvailable(RegisterActivity.this)){
                    Toast.makeText(RegisterActivity.this,"当前网络不可用", Toast.LENGTH_SHORT).show();
                }else{
                    // Disabling the button before sending blocks repeat requests; the error
                    // listener and response codes 104 and 106 enable it again.
                    verify_btn.setClickable(false);
                    verify_btn.setBackgroundResource(R.drawable.style_bt_unclick_code);
                    GET_CODE = 1;
                    getCode();
                }
            }
        });

        register_btn.setOnClickListener(this);

        read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement exactly once either way. If the box is already checked, the
                // activity starts here and setChecked(true) changes nothing. If it is unchecked,
                // setChecked(true) fires the listener below, which starts it instead.
                if (register_readed.isChecked()) {
                    startActivity(new Intent(RegisterActivity.this,ReadActivity.class));
                }
                register_readed.setChecked(true);
            }
        });

        register_readed.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, ReadActivity.class));
                    // The box is already checked at this point, so this call fires no change event
                    // and does not recurse.
                    register_readed.setChecked(true);
                }
            }
        });
    }

    /**
     * Created on the main thread with no looper argument, so every message, including Volley
     * results and countdown ticks, is handled on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Reattaches the register listener (message 273) whatever the result, undoing the
                // 272 sent by Register.
                mHandler.sendEmptyMessage(273);
                register_btn.setClickable(true);
                String results = (String) msg.obj;
                if (!results.isEmpty()){
                    try {
                        JSONObject root = new JSONObject((String) msg.obj);
                        String message_code = root.getString("code");
                        // Known codes: 100 goes to LoginActivity, 105 clears the code field, 106
                        // clears phone and code, 101 drops the stored token and ends the process.
                        // Any other code only leaves the button usable again.
                        if (message_code.equals("100")) {
                            Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                            RegisterActivity.this.startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
                            RegisterActivity.this.finish();
                        }else if (message_code.equals("105")){
                            Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                            verify.setText("");
                        }else if (message_code.equals("106")){
                            Toast.makeText(RegisterActivity.this, "该手机号已被注册", Toast.LENGTH_SHORT).show();
                            phone.setText("");
                            verify.setText("");
                        }else if (message_code.equals("101")){
                            sp.edit().remove("token").apply();
                            System.exit(0);
                        }
                    } catch (JSONException e) {
                        Log.w("错误","asdf");
                        e.printStackTrace();
                    }
                }
            }else if(msg.what == 1){
                try {
                    JSONObject root = new JSONObject((String) msg.obj);
                    // getString throws when "msg" is absent, so such a response is dropped even
                    // when its code is 100.
                    String message_msg = root.getString("msg");
                    String message_code = root.getString("code");
                    if (message_code.equals("100")){
                        Toast.makeText(RegisterActivity.this,"请查收短信验证码", Toast.LENGTH_SHORT).show();
                        // The countdown starts only when none is running; a second 274 chain would
                        // make the seconds tick down twice as fast.
                        if (t == 60) {
                            mHandler.sendEmptyMessageDelayed(274, 1000);
                            verify_btn.setBackgroundResource(R.drawable.style_bt_unclick_code);
                        }
                    }else if(message_code.equals("104")){
                        Toast.makeText(RegisterActivity.this,message_msg, Toast.LENGTH_SHORT).show();
                        verify_btn.setClickable(true);
                        verify_btn.setBackgroundResource(R.drawable.bt_login);
                    }else if (message_code.equals("106")){
                        Toast.makeText(RegisterActivity.this,message_msg,Toast.LENGTH_SHORT).show();
                        verify_btn.setClickable(true);
                        verify_btn.setBackgroundResource(R.drawable.bt_login);
                    }else if (message_code.equals("101")){
                        System.exit(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (msg.what == 272){
                // With the listener removed, taps during a pending registration do nothing until
                // 273 restores it.
                register_btn.setOnClickListener(null);
            }else if (msg.what == 273){
                register_btn.setOnClickListener(RegisterActivity.this);
            }else if (msg.what == 274){
                // Trace: the first tick arrives one second after success and shows 60 with t then
                // 59; the sixtieth shows 1 with t then 0; the sixty-first resets t to 60 and
                // re-enables the button, about 61 seconds in all.
                if (t == 0){
                    t = 60;
                    verify_btn.setText("获取验证码");
                    verify_btn.setClickable(true);
                    verify_btn.setBackgroundResource(R.drawable.bt_login);
                }else{
                    // Post-decrement shows the current value and then lowers t for the next tick.
                    verify_btn.setText(t--+"秒后重新获取");
                    mHandler.sendEmptyMessageDelayed(274,1000);
                }
            }
        }
    };

    private void Register(){
        // Queued, so the listener is detached only after the current click handler returns.
        mHandler.sendEmptyMessage(272);
        // The request body carries the phone, password and code under the keys the server reads:
        // u_phone, u_password and code.
        JSONObject root = new JSONObject();
        value_phone = phone.getText().toString();
        value_pwd = pwd.getText().toString();
        value_verify = verify.getText().toString();
        try {
            root.put("u_phone",value_phone);
            root.put("u_password",value_pwd);
            root.put("code",value_verify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue = Volley.newRequestQueue(RegisterActivity.this);
        JsonObjectRequest p = new JsonObjectRequest(Request.Method.POST, "https://www.service.example/api/v1.0/user/", root, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The response goes through the handler as a string and is parsed again in
                // handleMessage under what 0.
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = jsonObject.toString();
                mHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the listener is restored straight away, since no what 0 message will
                // follow to do it.
                mHandler.sendEmptyMessage(273);
                register_btn.setClickable(true);
                Toast.makeText(RegisterActivity.this,"当前网络不可用", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(p);
    }

    private void getCode(){
        queue = Volley.newRequestQueue(RegisterActivity.this);
        value_phone = phone.getText().toString();
        // The phone number is appended directly to the request path, with no encoding step.
        JsonObjectRequest p = new JsonObjectRequest(Request.Method.GET,"https://www.service.example/api/v1.0/identifying/" + value_phone,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.obj = jsonObject.toString();
                mHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed request re-enables the code button with no countdown.
                Toast.makeText(RegisterActivity.this,"当前网络不可用", Toast.LENGTH_SHORT).show();
                verify_btn.setClickable(true);
                verify_btn.setBackgroundResource(R.drawable.bt_login);
            }
        });
        queue.add(p);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leads to LoginActivity and closes this screen; false is returned for every
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
            RegisterActivity.this.finish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Checks run in order, and the first failure shows its toast and stops. The order is
        // network, phone empty, phone length, code requested, code empty, password length 6 to 17
        // inclusive, passwords equal, agreement checked. For example, a 5-character password is
        // rejected as too short, 17 characters pass, and 18 are too long.
        if(!IsNetWork.isNetworkAvailable(RegisterActivity.this)){
            Toast.makeText(RegisterActivity.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
        }else {
            value_phone = phone.getText().toString();
            value_verify = verify.getText().toString();
            value_pwd = pwd.getText().toString();
            value_difpwd = difpwd.getText().toString();
            if (value_phone.isEmpty()) {
                Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (value_phone.length() != 11) {
                Toast.makeText(RegisterActivity.this, "手机号位数不正确", Toast.LENGTH_SHORT).show();
            } else {
                if (GET_CODE == 1){
                    if (value_verify.isEmpty()) {
                        Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    } else if (value_pwd.isEmpty()) {
                        Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    } else if (value_pwd.length() < 6) {
                        Toast.makeText(RegisterActivity.this, "密码过短", Toast.LENGTH_SHORT).show();
                    } else if (value_pwd.length() > 17) {
                        Toast.makeText(RegisterActivity.this, "密码过长", Toast.LENGTH_SHORT).show();
                    } else if (!value_pwd.equals(value_difpwd)){
                        Toast.makeText(RegisterActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                    }else if (!register_readed.isChecked()) {
                        Toast.makeText(RegisterActivity.this, "请阅读并接受《用户协议》", Toast.LENGTH_SHORT).show();
                    } else {
                        // Network is checked a second time just before sending.
                        if (!IsNetWork.isNetworkAvailable(RegisterActivity.this)) {
                            Toast.makeText(RegisterActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                        } else {
                            // Reset before sending, so any later attempt needs a new code request
                            // first.
                            GET_CODE = 0;
                            Register();
                            register_btn.setClickable(false);
                        }
                    }
                }else if(GET_CODE == 0){
                    Toast.makeText(RegisterActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, including countdown ticks, so none reach a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        // Because t is static, an unfinished countdown would otherwise carry into the next
        // instance, where the t == 60 check would keep a new countdown from starting.
        t = 60;
        System.gc();
        System.runFinalization();
    }
}
