/*
 * Fetches one order's payment details and fills a scrollable detail screen with them, including a
 * horizontal list of the returned rows. init chooses between the normal scroll view and the error
 * panel by connectivity, starts getOrderDetails and binds the views. The GET reply goes through
 * handler, which on code "100" stores the data array and calls initDate to fill the views. A
 * stored token is required: when it is missing and the application's connection is down,
 * AiRenService is restarted and the fetch reruns from the connection callback. Both the back view
 * and the back key go to IndexActivity with back_code 2.
 */
package com.ixnelio.user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.RatingBar;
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
import com.ixnelio.user.utils.Res;
import com.ixnelio.user.view.CirlceView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orderdetail extends AppCompatActivity {

    private View back;
    private TextView total, ontime, address, work, addr, code, w_phone, hadpay, needpay;
    private CirlceView w_pic;
    private RecyclerView orderDetail_rv;
    private RequestQueue queue;
    private RatingBar ratingBar;
    private Button reflash;
    private JSONArray data;
    private SharedPreferences sp;
    /**
     * Strings copied from the first row of data by initDate; amounts keep the server's comma
     * grouping and are parsed only after the commas are removed.
     */
    private String o_province, o_city, o_area, o_address, o_ontime, w_head, w_grade, o_pay_status, status, begin, behind, w_phone1, total1;
    private String o_cod, o_w_kind;
    private MyApplication application;
    private ScrollView sl_nomal;
    private LinearLayout ll_error;
    private JSONObject root;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0, set by getOrderDetails, is handled; a reply lacking code or data lands
            // in the JSONException catch and the views stay unfilled.
            if (msg.what == 0) {
                root = (JSONObject) msg.obj;
                try {
                    String code = root.getString("code");
                    if ("100".equals(code)) {
                        data = root.getJSONArray("data");
                        initDate();
                    } else if ("101".equals(code)) {
                        System.exit(0);
                    } else if ("107".equals(code)) {
                        // Follows the same reconnect pattern as getOrderDetails: the stored token
                        // is dropped, the service is restarted and the fetch repeats from
                        // isContectedCallBack, and nothing happens when the application has no
                        // connection object.
                        sp.edit().remove("token").apply();
                        if (application.getmConnection()!=null) {
                            if (Qvalue.isServerWork){
                                stopService(new Intent(Orderdetail.this,AiRenService.class));
                            }
                            startService(new Intent(Orderdetail.this,AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    getOrderDetails();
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("config", MODE_PRIVATE);
        setContentView(R.layout.activity_orderdetail);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        sl_nomal = (ScrollView) findViewById(R.id.orderdetail_sl_nomal);
        ll_error = (LinearLayout) findViewById(R.id.orderdetail_ll_error);
        reflash = (Button) findViewById(R.id.error_reflash);
        init();
    }
    private void init() {
        // The refresh button reruns init, which sets this same listener again and repeats the
        // network check, so a retry after connectivity returns starts a fresh fetch.
        reflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });
        if (IsNetWork.isNetworkAvailable(this)) {
            sl_nomal.setVisibility(View.VISIBLE);
            ll_error.setVisibility(View.GONE);
            // The fetch starts before the views are bound, but its reply is handled later through
            // the main-thread handler, after init has returned, so initDate finds the fields that
            // initView sets.
            getOrderDetails();
            initView();
            initListener();
        } else {
            sl_nomal.setVisibility(View.GONE);
            ll_error.setVisibility(View.VISIBLE);
            // Without network the error panel replaces the scroll view, and no request is made
            // until the refresh button is pressed.
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }
    private void initView() {
        orderDetail_rv = (RecyclerView) findViewById(R.id.orderdetail_rv);

        code = (TextView) findViewById(R.id.activity_orderdetail_code);
        work = (TextView) findViewById(R.id.activity_orderdetail_work);
        addr = (TextView) findViewById(R.id.activity_orderdetail_addr);
        address = (TextView) findViewById(R.id.activity_orderdetail_address);
        ontime = (TextView) findViewById(R.id.activity_orderdetail_ontime);
        total = (TextView) findViewById(R.id.activity_orderdetail_total);
        w_phone = (TextView) findViewById(R.id.activity_orderdetail_w_phone);
        w_pic = (CirlceView) findViewById(R.id.activity_orderdetail_w_pic);
        ratingBar = (RatingBar) findViewById(R.id.activity_orderdetail_w_star);
        hadpay = (TextView) findViewById(R.id.activity_orderdetail_hadpay);
        needpay = (TextView) findViewById(R.id.activity_orderdetail_needpay);

        back = findViewById(R.id.orderdetail_back);

    }

    /**
     * Fills the views from the first element of data only, while the whole array still goes to
     * RvAdapter for the horizontal list.
     */
    private void initDate() {
        JSONObject json;
        try {
            json = (JSONObject) data.get(0);
            o_cod = json.getString("o_cod");
            o_w_kind = json.getString("o_w_kind");
            o_province = json.getString("o_province");
            o_city = json.getString("o_city");
            o_area = json.getString("o_area");
            o_address = json.getString("o_address");
            o_ontime = json.getString("o_ontime");
            w_phone1 = json.getString("w_phone");
            total1 = json.getString("total");
            w_head = json.getString("w_head");
            w_grade = json.getString("w_grade");
            o_pay_status = json.getString("o_pay_status");
            status=json.getString("status");
            begin=json.getString("begin");
            behind=json.getString("behind");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Formats the computed amounts with thousands grouping and two decimals, so 1200 becomes
        // 1,200.00.
        DecimalFormat df=new DecimalFormat("#,##0.00");
        // Pay status "0" shows the full total as unpaid and "2" shows the full total as paid; "1"
        // shows a split into a 40% first part and a 60% rest.
        switch (o_pay_status) {
            case "0":
                hadpay.setVisibility(View.GONE);
                needpay.setText("未付：" + total1 + "元*100%=" + total1 + "元");
                break;
            case "1":
                // The split is shown only for totals above 1000 once commas are stripped; for
                // status 1 with a smaller total, or with a status other than the two phase labels,
                // neither text is set here.
                if(Double.valueOf(total1.replace(",",""))>1000) {
                    if (status.equals("首期支付")) {
                        // In the first-phase case begin is the paid part and the rest is derived:
                        // a total of 2,000.00 with begin 800.00 gives 2000 − 800 = 1200, shown as
                        // 1,200.00.
                        hadpay.setText("首付：" + total1 + "元*40%=" + begin + "元");
                        needpay.setText("未付：" + total1 + "元*60%=" + df.format(Double.valueOf(total1.replace(",", "")) - Double.valueOf(begin.replace(",", ""))) + "元");
                    } else if (status.equals("末期支付")) {
                        // In the final-phase case behind is the unpaid part and the paid part is
                        // derived the other way: a total of 2,000.00 with behind 1,200.00 gives
                        // 800.00.
                        hadpay.setText("首付：" + total1 + "元*40%=" + df.format(Double.valueOf(total1.replace(",", "")) - Double.valueOf(behind.replace(",", ""))) + "元");
                        needpay.setText("未付：" + total1 + "元*60%=" + behind + "元");
                    }

                }
                break;
            case "2":
                needpay.setVisibility(View.GONE);
                hadpay.setText("已付：" + total1 + "元*100%=" + total1 + "元");
                break;
        }
        code.setText(o_cod);
        // Maps the one-letter kind a to h onto a trade label; any other value leaves the work text
        // unchanged.
        switch (o_w_kind) {
            case "a":
                work.setText("水电工");
                break;
            case "b":
                work.setText("木工");
                break;
            case "c":
                work.setText("瓦工");
                break;
            case "d":
                work.setText("油漆工");
                break;
            case "e":
                work.setText("安装工");
                break;
            case "f":
                work.setText("修理工");
                break;
            case "g":
                work.setText("工长");
                break;
            case "h":
                work.setText("拆除工");
                break;
        }
        addr.setText(o_province + o_city + o_area);
        address.setText(o_address);
        ontime.setText(o_ontime);
        total.setText(total1+"元");
        w_phone.setText("工人电话：" + w_phone1);
        // w_grade must be a numeric string, since Float.parseFloat throws on anything else.
        ratingBar.setRating(Float.parseFloat(w_grade));
        // The head image path is appended to a fixed server base and loaded asynchronously by
        // Picasso into the circular view.
        Picasso.with(this).load("http://www.service-host.example/server_api/" + w_head).into(w_pic);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        orderDetail_rv.setLayoutManager(linearLayoutManager);
        // The list scrolls horizontally, with one entry per element of data.
        orderDetail_rv.setAdapter(new RvAdapter(this, data));//加载数据
    }


    /**
     * Holds the last image from getbitmap so that onDestroy can recycle it.
     */
    Bitmap bitmap = null;
    /**
     * Downloads an image on the calling thread and decodes it with Res.getPic, closing the stream
     * after decoding; on IOException or OutOfMemoryError it clears the field and returns null.
     */
    public Bitmap getbitmap(String imageUri) {
        try {
            URL myFileUrl = new URL(imageUri);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = Res.getPic(is);
            is.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("back_code", 2);
                i.setClass(Orderdetail.this, IndexActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    private void getOrderDetails() {
        // Without a stored token and with the connection down, the service is restarted and the
        // fetch reruns from isContectedCallBack. It is stopped first when Qvalue.isServerWork is
        // set, so no request goes out without a session.
        if (sp.getString("token", "").equals("") && !application.getmConnection().isConnected()) {
            if (Qvalue.isServerWork) {
                stopService(new Intent(Orderdetail.this, AiRenService.class));
            }
            startService(new Intent(Orderdetail.this, AiRenService.class));
            application.setCallBack(new MyApplication.CallBack() {
                @Override
                public void isContectedCallBack() {
                    getOrderDetails();
                }

                @Override
                public void disContectedCallBack() {

                }
            });
            return;
        }

        String token = sp.getString("token", "");
        Intent intent = getIntent();
        // The order key comes from the launching intent's item extra and, together with the token,
        // forms the request path; a missing extra puts the text null into the path.
        String item = intent.getStringExtra("item");
        queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.service-host.example/api/v1.0/userPayment/" + token + "/" + item, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = handler.obtainMessage();
                msg.obj = jsonObject;
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any request failure swaps the scroll view for the error panel, whose refresh
                // button reruns init.
                sl_nomal.setVisibility(View.GONE);
                ll_error.setVisibility(View.VISIBLE);
            }
        });
        queue.add(request);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            i.putExtra("back_code", 2);
            i.setClass(this, IndexActivity.class);
            startActivity(i);
            finish();
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles the bitmap only when getbitmap stored one and it has not already been recycled.
        if(bitmap!=null&& !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap=null;
        }
        System.gc();
        System.runFinalization();
    }
}
