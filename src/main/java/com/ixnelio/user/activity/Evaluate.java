/*
 * Shows the rating screen for one order and, in editable mode, sends the chosen rating and typed
 * text to the server. onCreate reads the order code, a rating flag and any stored text from the
 * launching intent. Flag "3" wires up the listeners; any other flag locks the form and shows the
 * stored values. Submission runs through putPingjia, whose Volley response is handed to the
 * handler, which acts on the returned code. When the stored token is missing or rejected,
 * AiRenService is restarted and a connection callback reruns putPingjia.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;

import org.json.JSONException;
import org.json.JSONObject;

public class Evaluate extends AppCompatActivity {

    /**
     * Looked up each time the blank area is tapped, not in onCreate.
     */
    private InputMethodManager imm;
    /**
     * 界面初始化
     */
    private LinearLayout evaluate_ll;
    //单选组
    private RadioGroup rg;
    //非常满意
    private RadioButton rb_fcmy;
    //满意
    private RadioButton rb_my;
    //不满意
    private RadioButton rb_bmy;
    //输入评价内容
    private EditText content;
    //提交按钮
    private Button tijiao;
    //评价界面返回按钮
    private View evaluation_back;

    /**
     * A new queue is built on every submission in putPingjia.
     */
    private RequestQueue queue;
    /**
     * The "config" preferences; its "token" entry goes into the request URL and is removed when
     * the server replies with code 107.
     */
    private SharedPreferences sp;
    private String cont;

    //数据封装部分,订单编号
    private String o_cod;
    /*
    * 满意度,默认值为非常满意
    * */
    private String manyidu;

    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_evaluate);
        Intent intent = getIntent();
        // Order code that becomes part of the PUT URL.
        o_cod = intent.getStringExtra("item");
        // please decides the mode: "3" makes the form editable, while "0", "1" or "2" pick the
        // radio button shown read-only. please is dereferenced without a null check, so the
        // launching intent must supply it.
        String please = intent.getStringExtra("please");
        String assess = intent.getStringExtra("assess");
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        // initView runs before the mode branch because both branches use the views it looks up. It
        // also pre-checks the first button, which the read-only branch may then override.
        initView();
        if (!please.equals("3")) {
            // Read-only path: hides submit, fills in the stored text and disables every input. The
            // blank area gets no keyboard listener.
            tijiao.setVisibility(View.GONE);
            content.setText(assess);
            content.setFocusable(false);
            content.setFocusableInTouchMode(false);
            content.setClickable(false);
            content.setEnabled(false);
            evaluate_ll.setClickable(false);
            evaluate_ll.setOnClickListener(null);
            if (please.equals("0")) {
                rb_fcmy.setChecked(true);
            } else if (please.equals("1")) {
                rb_my.setChecked(true);
            }
            if (please.equals("2")) {
                rb_bmy.setChecked(true);
            }
            rb_fcmy.setEnabled(false);
            rb_my.setEnabled(false);
            rb_bmy.setEnabled(false);
        } else {
            // Listeners are attached only in editable mode, so in read-only mode nothing changes
            // manyidu and nothing can be submitted.
            initListener();
        }
    }

    private void initView() {
        evaluate_ll = (LinearLayout) findViewById(R.id.evaluate_ll);
        rg = (RadioGroup) findViewById(R.id.evaluation_rg);
        rb_fcmy = (RadioButton) findViewById(R.id.evaluation_rb_feichangmanyi);
        rb_my = (RadioButton) findViewById(R.id.evaluation_rb_manyi);
        rb_bmy = (RadioButton) findViewById(R.id.evaluation_rb_bumanyi);
        content = (EditText) findViewById(R.id.evaluation_ed_pingjia);
        tijiao = (Button) findViewById(R.id.evaluation_bt_tijiao);
        evaluation_back = findViewById(R.id.evaluation_back);
        rb_fcmy.setChecked(true);
        // Default "0" matches the pre-checked first button, because the group listener fires only
        // when the selection changes.
        manyidu = "0";
        evaluation_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // back_code 2 is sent to IndexActivity on every exit path: this button, the back
                // key and a successful submit.
                intent.putExtra("back_code", 2);
                intent.setClass(Evaluate.this,IndexActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initListener() {
        //隐藏键盘事件
        evaluate_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard only when some view has focus and is attached to a
                // window.
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each button to the code sent as o_pleased: very satisfied 0, satisfied 1,
                // dissatisfied 2.
                switch (checkedId) {
                    case R.id.evaluation_rb_feichangmanyi:
                        manyidu = "0";
                        break;
                    case R.id.evaluation_rb_manyi:
                        manyidu = "1";
                        break;
                    case R.id.evaluation_rb_bumanyi:
                        manyidu = "2";
                        break;
                }
            }
        });
        /*
        * 提交评价接口
        * */
        tijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putPingjia();
            }
        });
    }

    private void putPingjia() {
        // No request is sent while offline; the user only sees a toast.
        if (!IsNetWork.isNetworkAvailable(this)) {
            Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            // With no stored token and no live connection, AiRenService is restarted (stopped
            // first if Qvalue.isServerWork is set). A callback is registered that calls putPingjia
            // again once connected, and this call returns. If the connection is already up, the
            // request goes ahead with the empty token.
            if (sp.getString("token", "").equals("")) {
                if (!application.getmConnection().isConnected()) {
                    if (Qvalue.isServerWork) {
                        stopService(new Intent(Evaluate.this, AiRenService.class));
                    }
                    startService(new Intent(Evaluate.this, AiRenService.class));
                    application.setCallBack(new MyApplication.CallBack() {

                        @Override
                        public void isContectedCallBack() {
                            putPingjia();
                        }

                        @Override
                        public void disContectedCallBack() {
                        }
                    });
                    return;
                }
            }
            String token = sp.getString("token", "");
            cont = content.getText().toString();
            // Body holds the rating code and the free text; the text may be empty.
            JSONObject object = new JSONObject();
            try {
                object.put("o_pleased", manyidu);
                object.put("o_assess", cont);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queue = Volley.newRequestQueue(this);
            // PUT to a URL built from the order code and token; for example, order A1 and token T
            // give .../appraise/A1/T.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.PUT,
                    "https://www.service.example/api/v1.0/appraise/" + o_cod + "/" + token,
                    object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // The response goes through the handler, so the code checks in
                            // handleMessage run on the thread that created it, the main thread.
                            Message msg = handler.obtainMessage();
                            msg.obj = jsonObject;
                            handler.sendMessage(msg);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Every Volley error, including error statuses from the server, shows
                            // the same offline toast.
                            Toast.makeText(Evaluate.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                        }
                    });
            queue.add(request);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes other than 100, 107 and 101 are ignored. A body without "code" only prints the
            // JSONException.
            JSONObject object = (JSONObject) msg.obj;
            try {
                String code = object.getString("code");
                // Success returns to IndexActivity and closes this screen.
                if (code.equals("100")) {
                    Toast.makeText(Evaluate.this, "提交信息成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("back_code", 2);
                    intent.setClass(Evaluate.this,IndexActivity.class);
                    startActivity(intent);
                    finish();
                } else if (code.equals("107")) {
                    // Drops the token so a retried putPingjia takes the reconnect path. It then
                    // restarts the service and resubmits when the connection callback fires.
                    sp.edit().remove("token").apply();
                    if (application.getmConnection() != null) {
                        if (Qvalue.isServerWork) {
                            stopService(new Intent(Evaluate.this, AiRenService.class));
                        }
                        startService(new Intent(Evaluate.this, AiRenService.class));
                        application.setCallBack(new MyApplication.CallBack() {
                            @Override
                            public void isContectedCallBack() {
                                putPingjia();
                            }

                            @Override
                            public void disContectedCallBack() {
                            }
                        });
                    }
                } else if (code.equals("101")) {
                    // Ends the whole process.
                    System.exit(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //实现手机返回键跳到上一个界面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("back_code", 2);
            intent.setClass(Evaluate.this,IndexActivity.class);
            startActivity(intent);
            finish();
        }
        // False is returned for every key, including back after it has already opened
        // IndexActivity and finished this activity.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the runtime to collect garbage and run finalizers; neither is guaranteed to
        // free anything at once.
        System.gc();
        System.runFinalization();
    }
}
