/*
 * Shows the amount due on one repair order and starts its payment through WXPay or Alipay. On
 * creation the order code from the starting intent is used to fetch payment details; the reply
 * fills the views and sets bd (the amount to charge) and pay_status. The pay button then asks the
 * server for an order string for the chosen channel, and that string is handed to the payment
 * library. A successful payment result is posted back to the server, and a confirmed result opens
 * the Paid screen. Each network reply is routed through the handler by message code: 1 is details,
 * 2 is the Alipay order, 3 is the result check and 4 is the WeChat order. Where the stored token
 * is empty or a reply carries code 107, the code restarts AiRenService and registers an
 * application callback that repeats the request once the connection reports it is up.
 */
package com.ixnelio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.adapter.RvAdapter;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;
import com.tsy.pay.alipay.Alipay;
import com.tsy.pay.weixin.WXPay;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pay_All extends AppCompatActivity {
    private View back;
    private TextView pay_title, pay_code, pay_work, pay_w_phone, pay_money,pay_total, pay_baifenbi, pay_needpay;
    private RecyclerView pay_rv;
    private RadioGroup rg;
    private RadioButton rg_weixin, rg_zhifubao;
    private Button pay;
    private MyApplication application;
    private SharedPreferences sp;
    /**
     * Stays "0" until initDate sets it: "1" for a first installment, and "2" for a full or final
     * payment. It goes into the Alipay order URL and into the payment-result report.
     */
    private String pay_status = "0";
    private RequestQueue queue;
    /**
     * Order code taken from the "item" extra of the starting intent. It is used in every request
     * URL or body below.
     */
    private String o_code;
    /**
     * Amount to charge, parsed in initDate from the field that matches the order status. It stays
     * null until a recognized status arrives, and the pay button refuses to start a payment while
     * it is null.
     */
    private BigDecimal bd;
    private String o_pay_status;
    /**
     * Last result string from a payment library. It is kept so that a 107 reply to the result
     * report can resend the same result after re-login.
     */
    private String result;
    /**
     * The scroll view holds the normal page, and ll_error is the offline panel whose reflash
     * button retries init.
     */
    private ScrollView sl_nomal;
    private LinearLayout ll_error;
    private Button reflash;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_all);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        sl_nomal = (ScrollView) findViewById(R.id.payall_sl_nomal);
        ll_error = (LinearLayout) findViewById(R.id.payall_ll_error);
        reflash = (Button) findViewById(R.id.error_reflash);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Read before init because getDatas builds its URL from o_code.
        o_code = getIntent().getStringExtra("item");
        init();
    }
    /**
     * Switches between the normal page and the error panel based on the current network state.
     * Pressing reflash calls init again, so a retry repeats the whole check and setup.
     */
    private void init() {
        if (IsNetWork.isNetworkAvailable(Pay_All.this)){
            sl_nomal.setVisibility(View.VISIBLE);
            ll_error.setVisibility(View.GONE);
            // getDatas runs before initView, but its reply is delivered through the main-thread
            // handler. That delivery happens only after this method returns, so the views are
            // already found when initDate fills them.
            getDatas();
            initView();
            initListener();
        }else {
            sl_nomal.setVisibility(View.GONE);
            ll_error.setVisibility(View.VISIBLE);
            reflash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    init();
                }
            });
            Toast.makeText(Pay_All.this, "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }
    private void initView() {
        back = findViewById(R.id.payall_back);
        pay_title = (TextView) findViewById(R.id.payall_title);
        pay_code = (TextView) findViewById(R.id.payall_code);
        pay_work = (TextView) findViewById(R.id.payall_work);
        pay_w_phone = (TextView) findViewById(R.id.payall_w_phone);
        pay_money = (TextView) findViewById(R.id.payall_total);
        pay_total = (TextView) findViewById(R.id.payall_pay_total);
        pay_baifenbi = (TextView) findViewById(R.id.payall_baifenbi);
        pay_needpay = (TextView) findViewById(R.id.payall_needpay);
        pay_rv = (RecyclerView) findViewById(R.id.payall_rv);
        rg = (RadioGroup) findViewById(R.id.payall_rg);
        rg_weixin = (RadioButton) findViewById(R.id.payall_rb_weixin);
        rg_zhifubao = (RadioButton) findViewById(R.id.payall_rb_zhifubao);
        pay = (Button) findViewById(R.id.payall_pay);
    }
    private void initListener() {
        // Goes back to IndexActivity with back_code 2, the same as the hardware back key in
        // onKeyDown.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("back_code", 2);
                i.setClass(Pay_All.this, IndexActivity.class);
                startActivity(i);
                finish();
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: network, then loaded amount, then the chosen
                // channel. A tap before the details reply arrives therefore only shows a toast.
                if (!IsNetWork.isNetworkAvailable(Pay_All.this)){
                    Toast.makeText(Pay_All.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                }else if (bd == null) {
                    Toast.makeText(Pay_All.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                }else {
                    if (rg_weixin.isChecked() || rg_zhifubao.isChecked()) {
                        if (rg_weixin.isChecked()) {
                            try {
                                // The button is disabled before the request so repeated taps
                                // cannot send duplicate orders. It becomes clickable again only in
                                // that request's error listener or in handler message 4 (2 for
                                // Alipay).
                                pay.setClickable(false);
                                weixinPay_indent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else if (rg_zhifubao.isChecked()) {
                            pay.setClickable(false);
                            pay_indent();
                        }
                    } else {
                        Toast.makeText(Pay_All.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for WXPay parameters by POSTing the order code, the amount and the device
     * IP. The reply is passed on as handler message 4.
     */
    private void weixinPay_indent() throws JSONException{
        if (!IsNetWork.isNetworkAvailable(Pay_All.this)){
            Toast.makeText(Pay_All.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
        }else {
            String token = sp.getString("token", "");
            // With no token, the service is stopped if it is marked as running, then started
            // again. The callback re-enters this method once the application reports a connection.
            // When getmConnection() is null, nothing is sent.
            if (token.equals("")) {
                if (application.getmConnection()!=null){
                    if (Qvalue.isServerWork){
                        stopService(new Intent(Pay_All.this, AiRenService.class));
                    }
                    startService(new Intent(Pay_All.this, AiRenService.class));
                    application.setCallBack(new MyApplication.CallBack() {
                        @Override
                        public void isContectedCallBack() {
                            try {
                                weixinPay_indent();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void disContectedCallBack() {
                        }
                    });
                }
            } else {
                // A fresh request queue is created for each request and stored in the shared queue
                // field.
                queue = Volley.newRequestQueue(this);
                JSONObject root = new JSONObject();
                root.put("o_cod", o_code);
                // bd was built from text with commas already removed. For example, a total of
                // "1,200.50" becomes bd 1200.50 and is sent as "1200.50".
                root.put("total", bd.toString().replace(",", ""));
                // getIp can return null. org.json's put with a null value removes the key, so the
                // body then lacks userIp.
                root.put("userIp",getIp());
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.repair-service.example/api/v1.0/userWechat/" + token, root, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Network callbacks hand the reply to the handler so that all UI work
                        // happens in one place on the main thread.
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pay.setClickable(true);
                        Toast.makeText(Pay_All.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(request);
            }
        }

    }
    // little-endian int address to dotted form
    private String intToIp(int i){
        return  (i & 0xFF)+ "." + ((i >> 8) & 0xFF)+ "." + ((i >> 16) & 0xFF)+ "." +  (i >> 24 & 0xFF);
    }
    /**
     * With Wi-Fi enabled, the address comes from the current Wi-Fi connection info; otherwise it
     * falls back to scanning the network interfaces.
     */
    private String getIp(){
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String ip  = null ;
        if(wifiManager.isWifiEnabled()){
            //已经开启了wifi功能
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The platform returns this value packed with the first octet in the low byte, which
            // is why intToIp reads bytes from the bottom up.
            int ipAddress = wifiInfo.getIpAddress();
            ip = intToIp(ipAddress);
        }else if (!wifiManager.isWifiEnabled()) {
            //手机网络
            ip = GetHostIp();
        }else {
            ip = "127.0.0.1";
        }
        return ip;
    }
    /**
     *     获取手机IP地址
     */
    public static String GetHostIp(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }catch (Exception e) {
        }
        return null;
    }
    /**
     * Asks the server for an Alipay order string. The URL carries the token, the order code joined
     * to pay_status with an underscore, and the amount. For example, token T, o_code "A1",
     * pay_status "1" and bd 480.00 give ".../userDefray/T/A1_1/480.00". The reply becomes handler
     * message 2.
     */
    private void pay_indent() {
        if (!IsNetWork.isNetworkAvailable(Pay_All.this)){
            Toast.makeText(Pay_All.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
        }else {
            String token = sp.getString("token", "");
            // This is the same re-login path as in weixinPay_indent, except that the callback
            // re-runs this method.
            if (token.equals("")) {
                if (application.getmConnection()!=null){
                    if (Qvalue.isServerWork){
                        stopService(new Intent(Pay_All.this, AiRenService.class));
                    }
                    startService(new Intent(Pay_All.this, AiRenService.class));
                    application.setCallBack(new MyApplication.CallBack() {
                        @Override
                        public void isContectedCallBack() {
                            pay_indent();
                        }

                        @Override
                        public void disContectedCallBack() {
                        }
                    });
                }
            } else {
                queue = Volley.newRequestQueue(this);
                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.GET,
                        "https://api.repair-service.example/api/v1.0/userDefray/" + token + "/" + o_code + "_" + pay_status + "/" + bd.toString().replace(",", ""),
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pay.setClickable(true);
                        Toast.makeText(Pay_All.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(request);
            }
        }
    }

    /**
     * Fetches the order's payment details, which arrive as handler message 1. If the token is
     * empty and the connection is not up, it restarts the service and returns, and the callback
     * calls it again later. If the token is empty but the connection is already up, execution
     * falls through and the request is sent with the empty token in the path.
     */
    private void getDatas() {
        String token = sp.getString("token", "");
        if (token.equals("")) {
            if (!application.getmConnection().isConnected()){
                if (Qvalue.isServerWork){
                    stopService(new Intent(Pay_All.this, AiRenService.class));
                }
                startService(new Intent(Pay_All.this, AiRenService.class));
                application.setCallBack(new MyApplication.CallBack() {
                    @Override
                    public void isContectedCallBack() {
                        getDatas();
                    }
                    @Override
                    public void disContectedCallBack() {
                    }
                });
                return;
            }
        }
            queue = Volley.newRequestQueue(this);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.GET, "https://api.repair-service.example/api/v1.0/userPayment/" + token + "/" + o_code,
                    null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On failure only a toast is shown, and bd stays null, so the pay button keeps
                    // refusing.
                    Toast.makeText(Pay_All.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(request);
    }

    /**
     * Fills the page from the first element of the "data" array, while the whole array is given to
     * RvAdapter in a horizontal list. Any missing key throws JSONException, which the handler
     * catches. Views after the failing read are then left unset, and bd may still be null.
     */
    private void initDate(JSONObject root) throws JSONException {
        JSONArray rvarrays = root.getJSONArray("data");
        JSONObject json = (JSONObject) rvarrays.get(0);
        pay_code.setText(json.getString("o_cod"));
        String o_w_kind = json.getString("o_w_kind");
        // Maps the worker-kind letter to a trade label. A letter outside a to h leaves pay_work
        // with its layout text.
        switch (o_w_kind) {
            case "a":
                pay_work.setText("水电工");
                break;
            case "b":
                pay_work.setText("木工");
                break;
            case "c":
                pay_work.setText("瓦工");
                break;
            case "d":
                pay_work.setText("油漆工");
                break;
            case "e":
                pay_work.setText("安装工");
                break;
            case "f":
                pay_work.setText("修理工");
                break;
            case "g":
                pay_work.setText("工长");
                break;
            case "h":
                pay_work.setText("拆除工");
                break;
        }

        pay_w_phone.setText(json.getString("w_phone"));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pay_rv.setLayoutManager(linearLayoutManager);
        pay_rv.setAdapter(new RvAdapter(Pay_All.this, root.getJSONArray("data")));
        pay_money.setText(json.getString("total")+"元");
        // The status text chooses both the amount field and pay_status. For example, "首期支付" with
        // begin "1,200.00" gives pay_status "1", bd 1200.00 and the label "* 40 % =". Any other
        // text leaves bd null and pay_status unchanged.
        String status = json.getString("status");
        if (status.equals("支付全款")) {
            pay_title.setText("支付全款");
            pay_status = "2";
            // Commas are stripped because BigDecimal cannot parse grouped digits such as "1,200".
            bd = new BigDecimal(json.getString("total").replace(",",""));
            pay_baifenbi.setText("* 100 % =");
            pay_total.setText(json.getString("total")+"元");
            pay_needpay.setText(json.getString("total")+"元");
        } else if (status.equals("首期支付")) {
            pay_status = "1";
            pay_title.setText("首期支付");
            pay_baifenbi.setText("* 40 % =");
            pay_needpay.setText(json.getString("begin") + "元");
            bd = new BigDecimal(json.getString("begin").replace(",",""));
        } else if (status.equals("末期支付")) {
            pay_title.setText("末期支付");
            pay_status = "2";
            pay_baifenbi.setText("* 60 % =");
            pay_needpay.setText(json.getString("behind") + "元");
            bd = new BigDecimal(json.getString("behind").replace(",",""));
        }
        // The total is written for every status, including an unrecognized one.
        pay_total.setText(json.getString("total")+"元");
        o_pay_status = json.getString("o_pay_status");

    }

    /**
     * Initializes WXPay with the app id, then starts payment with the parameter string from the
     * server. Only onSuccess reports back to the server; error and cancel just show a toast. Error
     * codes other than 1 to 3 are ignored silently.
     */
    private void doWXPay(String pay_param) {
        String wx_appid = "YOUR_WECHAT_APP_ID";
        WXPay.init(getApplicationContext(), wx_appid);
        WXPay.getInstance().doPay(pay_param, new WXPay.WXPayResultCallBack() {
            @Override
            public void onSuccess(int error_code) {
                // The numeric success code is stored and reported as text, so it can be resent
                // from handler message 3.
                Pay_All.this.result = error_code + "";
                Toast.makeText(Pay_All.this.getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                putPayResault(error_code + "");
            }

            @Override
            public void onError(int error_code) {
                switch (error_code) {
                    case 1:
                        Toast.makeText(Pay_All.this.getApplication(), "未安装微信或微信版本过低", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(Pay_All.this.getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(Pay_All.this.getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(Pay_All.this.getApplication(), "支付取消", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts Alipay with the server's order string. On success, the library's result string is
     * stored and reported to the server. onDealing, onError and onCancel show toasts and send
     * nothing.
     */
    private void doAlipay(final String pay_param) {
        Alipay alipay = new Alipay(Pay_All.this, pay_param, new Alipay.AlipayResultCallBack() {
            @Override
            public void onSuccess(String result) {
                Pay_All.this.result = result;
                Toast.makeText(Pay_All.this.getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                putPayResault(result);
            }
            @Override
            public void onDealing() {
                Toast.makeText(Pay_All.this.getApplication(), "支付处理中...", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(int error_code) {
                switch (error_code) {
                    case 1:
                        Toast.makeText(Pay_All.this.getApplication(), "支付失败:支付结果解析错误", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(Pay_All.this.getApplication(), "支付错误:支付码支付失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(Pay_All.this.getApplication(), "支付失败:网络连接错误", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(Pay_All.this.getApplication(), "支付错误", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            @Override
            public void onCancel() {
                Toast.makeText(Pay_All.this.getApplication(), "支付取消", Toast.LENGTH_SHORT).show();
            }
        });
        alipay.doPay();
    }

    /**
     * Reports a finished payment to the server. The body sends pay_status as o_pay_status, not the
     * o_pay_status field read in initDate. The reply becomes handler message 3.
     */
    private void putPayResault(final String result) {
        String token = sp.getString("token", "");
        if (token.equals("")) {
            if (application.getmConnection()!=null){
                if (Qvalue.isServerWork){
                    stopService(new Intent(Pay_All.this, AiRenService.class));
                }
                startService(new Intent(Pay_All.this, AiRenService.class));
                application.setCallBack(new MyApplication.CallBack() {
                    @Override
                    public void isContectedCallBack() {
                        putPayResault(result);
                    }
                    @Override
                    public void disContectedCallBack() {
                    }
                });
            }
        } else {

            JSONObject root = new JSONObject();
            // If building the body fails, the exception is only printed, and the request is still
            // sent with whatever keys were added.
            try {
                root.put("result", result);
                root.put("o_cod", o_code);
                root.put("o_pay_status", pay_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queue = Volley.newRequestQueue(this);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "https://api.repair-service.example/api/v1.0/alipayDateJudge/" + token, root, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Toast.makeText(Pay_All.this, "获取信息失败", Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(request);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns to IndexActivity with back_code 2, like the on-screen back view.
        // The method returns false for every key, including back after finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent j = new Intent();
            j.putExtra("back_code", 2);
            j.setClass(Pay_All.this, IndexActivity.class);
            startActivity(j);
            finish();
        }
        return false;
    }
    /**
     * Created on the main thread during construction, so every reply is handled there. The server
     * code "100" means success and "107" triggers re-login; other codes are ignored except "101"
     * in message 3.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                JSONObject root = (JSONObject) msg.obj;
                try {
                    if (root.getString("code").equals("100")) {
                        initDate(root);
                    }
                    // For details requests, a 107 reply keeps the stored token, restarts the
                    // service, and re-runs getDatas from the callback.
                    if (root.getString("code").equals("107")){
                        if (application.getmConnection() != null){
                            if (Qvalue.isServerWork){
                                stopService(new Intent(Pay_All.this, AiRenService.class));
                            }
                            startService(new Intent(Pay_All.this, AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    getDatas();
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
            } else if (msg.what == 2) {
                // The button is re-enabled before the reply is parsed, so it is usable again
                // whatever code came back.
                pay.setClickable(true);
                JSONObject root = (JSONObject) msg.obj;
                try {
                    if (root.getString("code").equals("100")) {
                        doAlipay(root.getString("data"));
                    } else if (root.getString("code").equals("107")) {
                        // The token is removed first, so the retried pay_indent takes its
                        // empty-token branch unless a new token has been stored by then.
                        sp.edit().remove("token").apply();
                        if (application.getmConnection() != null) {
                            if (Qvalue.isServerWork){
                                stopService(new Intent(Pay_All.this, AiRenService.class));
                            }
                            startService(new Intent(Pay_All.this, AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    pay_indent();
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
            } else if (msg.what == 3) {
                JSONObject root = (JSONObject) msg.obj;
                try {
                    if (root.getString("code").equals("100")) {
                        // A confirmed payment opens Paid and finishes this screen.
                        startActivity(new Intent(Pay_All.this, Paid.class));
                        finish();
                    }else if (root.getString("code").equals("101")){
                        // Code 101 ends the whole process at once, not just this activity.
                        System.exit(0);
                    } else if (root.getString("code").equals("107")) {
                        sp.edit().remove("token").apply();
                        if (application.getmConnection() != null) {
                            if (Qvalue.isServerWork){
                                stopService(new Intent(Pay_All.this, AiRenService.class));
                            }
                            startService(new Intent(Pay_All.this, AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    // The retry resends the result stored by the payment callback.
                                    putPayResault(result);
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
            } else if (msg.what==4){
                JSONObject root = (JSONObject) msg.obj;
                // This mirrors message 2, but for WXPay: the button is re-enabled, then code 100
                // starts WXPay with the server's data string.
                pay.setClickable(true);
                try {
                    if (root.getString("code").equals("100")) {
                        doWXPay(root.getString("data"));
                    } else if (root.getString("code").equals("107")) {
                        sp.edit().remove("token").apply();
                        if (application.getmConnection() != null) {
                            if (Qvalue.isServerWork){
                                stopService(new Intent(Pay_All.this, AiRenService.class));
                            }
                            startService(new Intent(Pay_All.this, AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    try {
                                        weixinPay_indent();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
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
        }
    };

    /**
     * Asks the VM to run garbage collection and pending finalizers as it is destroyed. Both calls
     * are requests to the runtime, not guarantees.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        System.runFinalization();
    }
}
