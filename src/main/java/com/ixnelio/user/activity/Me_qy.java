/*
 * Lets the user type a complaint and post it to the server, then returns to IndexActivity with
 * back_code 4. The submit button and the reconnect callback both run tiJiao. tiJiao checks
 * connectivity and the stored token, then builds the JSON body from the "config" preferences and
 * the text field. Volley's reply goes to handler, which acts on the code field: "100" shows
 * success and leaves, "101" ends the process, and "107" drops the stored token, restarts
 * AiRenService and reruns tiJiao once the application's connection callback fires. The back view
 * and the back key also start IndexActivity with back_code 4 and finish this activity.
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
import android.widget.Button;
import android.widget.EditText;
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

public class Me_qy extends AppCompatActivity {

    private Button qy_tijiao;
    private EditText qy_content;
    private RequestQueue queue;
    private View back;
    private MyApplication application;
    private SharedPreferences sp;
    /**
     * Receives each server reply as msg.obj; codes other than 100, 101 and 107 are ignored, and a
     * reply without a code string falls into the JSONException catch and is only logged.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject obj=(JSONObject) msg.obj;
            try {
                String code=obj.getString("code");
                if (code.equals("100")){
                    Toast.makeText(Me_qy.this,"提交信息成功",Toast.LENGTH_SHORT).show();
                    Intent i=new Intent();
                    i.putExtra("back_code",4);
                    i.setClass(Me_qy.this,IndexActivity.class);
                    startActivity(i);
                    finish();
                }else if(("101").equals(code)){
                    System.exit(0);
                }
                else if (code.equals("107")){
                    sp.edit().remove("token").apply();
                    // When the application holds no connection object, nothing is restarted and
                    // the reply is dropped after the token is cleared.
                    if (application.getmConnection()!=null) {
                        // The service is stopped first when Qvalue.isServerWork is set, so
                        // startService creates it anew rather than only delivering a new start to
                        // the running instance.
                        if (Qvalue.isServerWork){
                            stopService(new Intent(Me_qy.this,AiRenService.class));
                        }
                        Log.w("测试", "handleMessage: ---------------");
                        startService(new Intent(Me_qy.this,AiRenService.class));
                        // Replaces any callback set earlier on the application; the retry of
                        // tiJiao is driven from isContectedCallBack, and disconnection is ignored.
                        application.setCallBack(new MyApplication.CallBack() {
                            @Override
                            public void isContectedCallBack() {
                                tiJiao();
                            }

                            @Override
                            public void disContectedCallBack() {

                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_qy);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        // tiJiao reads id and token from this "config" preferences file, so it is opened before
        // the listeners that can reach tiJiao are attached.
        sp=getSharedPreferences("config",MODE_PRIVATE);
        init();
        initListener();
    }

    private void init() {
        qy_content=(EditText)findViewById(R.id.activity_me_qy_content);
        qy_tijiao=(Button)findViewById(R.id.activity_me_qy_tijiao);
        back=findViewById(R.id.activity_construction_info_back);
    }

    private void initListener() {
        qy_tijiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked here and again inside tiJiao, because tiJiao is also
                // reached from the reconnect callback without passing through this click.
                if (!IsNetWork.isNetworkAvailable(Me_qy.this)){
                    Toast.makeText(Me_qy.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                }
                else{
                    tiJiao();
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent();
                i.putExtra("back_code",4);
                i.setClass(Me_qy.this,IndexActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Posts the complaint when network and session allow; otherwise it shows a toast, or starts
     * the reconnect flow and returns without sending.
     */
    private void tiJiao() {
        if (IsNetWork.isNetworkAvailable(Me_qy.this)){
            // With no stored token and no live connection, the service is restarted and tiJiao
            // reruns from isContectedCallBack instead of sending a request without a session.
            if (sp.getString("token","").equals("") && !application.getmConnection().isConnected()){
                if (Qvalue.isServerWork){
                    stopService(new Intent(Me_qy.this,AiRenService.class));
                }
                startService(new Intent(Me_qy.this,AiRenService.class));
                application.setCallBack(new MyApplication.CallBack() {
                    @Override
                    public void isContectedCallBack() {
                        tiJiao();
                    }

                    @Override
                    public void disContectedCallBack() {

                    }
                });
                return;
            }
            String id=sp.getString("id","");
            String token=sp.getString("token","");
            JSONObject root=new JSONObject();
            String s =qy_content.getText().toString();
            // Only non-empty text is sent; an empty field shows the empty-input toast, while
            // whitespace-only text still counts as content since nothing trims it.
            if (s.length()>0){
                try {
                    root.put("c_u_id",id);
                    root.put("c_context",s);
                    root.put("u_token",token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A new request queue is created on every submission and stored in the queue
                // field, replacing the one from a previous tap.
                queue= Volley.newRequestQueue(this);
                JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST,"https://www.service-host.example/api/v1.0/userComplain",root,new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The reply reaches handler as msg.obj with what left at 0; handler reads
                        // only obj.
                        Message msg=handler.obtainMessage();
                        msg.obj=jsonObject;
                        handler.sendMessage(msg);
                    }
                },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any Volley failure, including an HTTP error status, shows the same
                        // network-unavailable toast and leaves the typed text in place.
                        Toast.makeText(Me_qy.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(request);
            }else{
                Toast.makeText(this,"输入内容不能为空",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(Me_qy.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves for IndexActivity with back_code 4, like the back view and the
        // success path; false is returned for every key, so none is reported as handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i=new Intent();
            i.putExtra("back_code",4);
            i.setClass(this,IndexActivity.class);
            startActivity(i);
            finish();
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After teardown, a garbage collection and a finalization run are requested; the runtime
        // may treat both as hints.
        System.gc();
        System.runFinalization();
    }
}
