/*
 * Runs the first step of creating a construction project: choose a province, city and area, type a
 * detailed address and pick a start date, then move on to Work_info. onCreate uses the back_c
 * extra to decide whether the saved draft in the "Construction_info" preferences is wiped, and
 * initView refills the fields from whatever draft remains. init checks the network, and
 * getPlaceandDanjia downloads the region tree, which mHandler stores in arry; the address dialogs
 * read only that array, so they cannot open until it has arrived. The next button may restart
 * AiRenService when no token is stored, and goNext validates and saves the draft before switching
 * screens.
 */
package com.ixnelio.user.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.adapter.ConstructionAddrAdapter;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工程信息填写页面（创建工程）
 */

public class Construction_info extends AppCompatActivity {


    private LinearLayout mtips;//提示信息
    private EditText addr;
    private EditText address;
    private EditText ontime;
    private LinearLayout construction_ll;
    private Button bt_next;
    private View back;
    /**
     * sp holds the form draft; sp_token (the "config" file) is read here only for its "token" key.
     */
    private SharedPreferences sp;
    private SharedPreferences sp_token;

    private InputMethodManager imm;
    private RequestQueue queue;

    /**
     * Region tree from the server, null until a download succeeds. Expected shape: an array of
     * provinces, each with "name" and a "city" array whose entries have "city_name" and an "area"
     * array of strings.
     */
    private JSONArray arry;
    /**
     * Cities of the province picked last. The area dialog reads it by the tapped city row index,
     * so it must not change between the city pick and the area pick.
     */
    private JSONArray city;
    /**
     * Names shown in the three address dialogs, rebuilt on each tap of addr. List position i
     * matches JSON index i, which is how a tapped row is mapped back into arry and city.
     */
    private List<String> mprovince;
    private List<String> mcity;
    private List<String> marea;
    /**
     * Builds the label shown in addr as "province/city/area"; for example, picking A, then B, then
     * C gives "A/B/C".
     */
    private StringBuffer sb_address;

    private Timer timer;
    private DatePicker datePicker;
    private MyApplication application;
    /**
     * The last picked (or saved) province, city and area. goNext saves these, not the text shown in addr.
     */
    private String w_provicen, w_city, w_area;


    private LinearLayout construction_ll_error;
    private LinearLayout construction_ll_nomal;
    private Button error_reflash;

    /**
     * Created on the UI thread, so it handles messages on the main looper; a what of 0 carries the
     * downloaded region array.
     */
    private Handler mHandler = new Handler() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                arry = (JSONArray) msg.obj;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        sp = getSharedPreferences("Construction_info", MODE_PRIVATE);
        sp_token = getSharedPreferences("config", MODE_PRIVATE);
        // Only a back_c of 0 clears the draft, and 0 is also what getIntExtra returns when the
        // extra is missing. A value of 1, or any other value, keeps the draft so initView can
        // refill the form.
        if (getIntent().getIntExtra("back_c", 0) == 1) {
        } else {//如果有回退的标识就直接传值，否则清除掉所有数据！
            if (getIntent().getIntExtra("back_c", 0) == 0) {
                sp.edit().clear().apply();
            }
        }
        // setContentView must come before initView, and initView before init and initListener,
        // because both of those use the views it looks up.
        setContentView(R.layout.activity_construction_info);
        initView();
        init();
        initListener();
    }

    /**
     * Shows either the normal or the error layout based on the current network state and, when
     * online, starts the region download. The retry button calls init again, so each press
     * re-checks the network and may send another request.
     */
    private void init() {
        error_reflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });
        if (IsNetWork.isNetworkAvailable(Construction_info.this)) {
            construction_ll_error.setVisibility(View.GONE);
            construction_ll_nomal.setVisibility(View.VISIBLE);
            getPlaceandDanjia();
        } else {
            construction_ll_error.setVisibility(View.VISIBLE);
            construction_ll_nomal.setVisibility(View.GONE);
            // In onCreate this runs before initListener, which installs the listener again. The
            // null therefore stays only when init is reached through the retry button.
            construction_ll.setOnClickListener(null);
        }
    }

    private void initView() {
        mtips = (LinearLayout) findViewById(R.id.tips);
        construction_ll = (LinearLayout) findViewById(R.id.construction_ll);
        addr = (EditText) findViewById(R.id.activity_construction_info_tv_addr);
        address = (EditText) findViewById(R.id.activity_construction_info_tv_address);
        ontime = (EditText) findViewById(R.id.activity_construction_info_tv_ontime);
        bt_next = (Button) findViewById(R.id.activity_construction_info_bt_next);
        back = findViewById(R.id.activity_construction_info_back);

        // Keeping addr unfocusable stops the keyboard from opening on it; its text changes only
        // through the address dialogs.
        addr.setFocusable(false);
        String w_p = sp.getString("w_provicen", "");
        String w_c = sp.getString("w_city", "");
        String w_a = sp.getString("w_area", "");
        // Loading the saved parts into the w_ fields lets a restored draft pass through goNext
        // unchanged without reopening the dialogs.
        w_provicen = w_p; w_city = w_c; w_area = w_a;
        String addres = sp.getString("address", "");
        String ont = sp.getString("ontime", "");
        // A restored draft shows the parts joined with no separator, e.g. "ABC", while a fresh
        // pick shows "A/B/C".
        addr.setText(w_p + w_c + w_a);
        address.setText(addres);
        ontime.setText(ont);


        construction_ll_error = (LinearLayout) findViewById(R.id.construction_ll_error);
        construction_ll_nomal = (LinearLayout) findViewById(R.id.construction_ll_nomal);
        error_reflash = (Button) findViewById(R.id.error_reflash);
    }

    /**
     * Checks the fields in the order region, detailed address, start time, and shows a toast for
     * the first empty one. Only when all three are filled does it write the draft and open
     * Work_info, finishing this screen so it is not left on the back stack.
     */
    private void goNext() {
        if (!addr.getText().toString().isEmpty()) {
            if (!address.getText().toString().isEmpty()) {
                if (!ontime.getText().toString().isEmpty()) {
                    Intent i = new Intent();
                    // The region is saved from the w_ fields, not from addr's text, so initView
                    // can later rebuild the display from the separate parts.
                    sp.edit().putString("w_provicen", w_provicen).apply();
                    sp.edit().putString("w_city", w_city).apply();
                    sp.edit().putString("w_area", w_area).apply();
                    sp.edit().putString("address", address.getText().toString()).apply();
                    sp.edit().putString("ontime", ontime.getText().toString()).apply();
                    i.setClass(Construction_info.this, Work_info.class);
                    startActivity(i);
                    finish();
                } else {
                    Toast.makeText(this, "开工时间不能为空！", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "详细地址不能为空！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "省市区不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    private void initListener() {
        // Tapping the background hides the soft keyboard when a focused view has a window token;
        // this happens only while the network check passes.
        construction_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsNetWork.isNetworkAvailable(Construction_info.this)) {
                    imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Construction_info.this, IndexActivity.class));
                finish();
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored token, the service is stopped if running and started again, whether
                // or not the connection is up. goNext then runs only from the connected callback.
                if (sp_token.getString("token", "").equals("")) {
                    sp_token.edit().remove("token").apply();
                    // When getmConnection returns null, nothing more happens on this tap: no
                    // service restart and no goNext.
                    if (application.getmConnection() != null) {
                        if (Qvalue.isServerWork) {//判断服务是否还在
                            stopService(new Intent(Construction_info.this, AiRenService.class));//先停止服务
                        }
                        //开启服务
                        startService(new Intent(Construction_info.this, AiRenService.class));
                        // The callback is registered right after startService; goNext runs when
                        // MyApplication reports that the service is connected.
                        application.setCallBack(new MyApplication.CallBack() {//服务连接后回调
                            @Override
                            public void isContectedCallBack() {//service绑定以后
                                goNext();
                            }

                            @Override
                            public void disContectedCallBack() {

                            }
                        });
                    }
                } else {
                    goNext();
                }
            }
        });

        // 设置时间
        ontime.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            @TargetApi(17)
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                ontime.setFocusable(true);
                LayoutInflater inflater = getLayoutInflater();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Construction_info.this);
                // A new dialog and a new DatePicker view are inflated on every tap, so no picker
                // state carries over from an earlier opening.
                final AlertDialog dialog = builder.create();
                View view = inflater.inflate(R.layout.time_dialog, null);
                dialog.setView(view);
                dialog.setTitle("请选择开工日期");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so only the confirm button closes it; the back key and outside
                // taps do not.
                dialog.setCancelable(false);
                if (!dialog.isShowing()) {
                    dialog.show();
                    datePicker = (DatePicker) view.findViewById(R.id.time_dialog_datePicker);
                    datePicker.setMode(DPMode.SINGLE);
                    final Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int monthOfYear = calendar.get(Calendar.MONTH);
                    // Calendar.MONTH counts from 0 while setDate takes months from 1; for example,
                    // March gives 2 and is passed as 3.
                    datePicker.setDate(year, monthOfYear + 1);
                    datePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
                        @Override
                        public void onDatePicked(String date) {
                            // The picker's date string is shown and stored in ontime as is, with
                            // no reformatting.
                            Toast.makeText(Construction_info.this, date, Toast.LENGTH_SHORT).show();
                            ontime.setText(date);
                            ontime.setFocusable(true);
                        }
                    });
                }
            }
        });
        // 设置地址dialog
        addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists and label are reset on each tap so names from an earlier pick do not pile
                // up. addr is cleared at once, so closing a dialog before the area step leaves it
                // empty and goNext refuses to continue, even though w_provicen or w_city may
                // already hold the new choice.
                mprovince = new ArrayList<>();
                mcity = new ArrayList<>();
                marea = new ArrayList<>();
                addr.setText("");
                sb_address = new StringBuffer();
                try {
                    // arry stays null until a download succeeds, so a tap before then, or after a
                    // failure, shows the network toast and opens no dialog.
                    if (arry == null) {
                        Toast.makeText(Construction_info.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
                        addr.setFocusable(false);
                        return;
                    } else {
                        addr.setFocusable(false);
                    }
                    for (int i = 0; i < arry.length(); i++) {
                        JSONObject jsonObj = arry.getJSONObject(i);
                        String province_l_name = jsonObj.getString("name");
                        // After this loop city holds only the last province's array; the province
                        // row click replaces it before any city is read.
                        city = jsonObj.getJSONArray("city");
                        mprovince.add(province_l_name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //---------------------------------以下是省级省级省级省级省级省级省级省级省级省级省级省级省级省级省级省级-----------------------------------
                AlertDialog.Builder builder = new AlertDialog.Builder(Construction_info.this);
                final AlertDialog dialog_provicen = builder.create();
                final View root;
                final ListView lv;
                Button exit;
                root = View.inflate(Construction_info.this, R.layout.address_spinner_lv, null);
                dialog_provicen.setTitle("请选择省份");
                dialog_provicen.setView(root);
                lv = (ListView) root.findViewById(R.id.tv_lv);
                exit = (Button) root.findViewById(R.id.tv_bt);
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_provicen.dismiss();
                    }
                });
                // Province dialog: tapping a row records the province and opens the city dialog
                // built from the same index of arry.
                lv.setAdapter(new ConstructionAddrAdapter(Construction_info.this, mprovince));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        sb_address.append(mprovince.get(position));
                        w_provicen = mprovince.get(position);
                        dialog_provicen.dismiss();
                        //---------------------------------以下是市级市级市级市级市级市级市级市级市级市级市级市级市级市级市级市级--------------------------------------
                        try {
                            // 取所选省份的城市列表
                            city = arry.getJSONObject(position).getJSONArray("city");
                            for (int j = 0; j < city.length(); j++) {
                                String city_l_name = city.getJSONObject(j).getString("city_name");
                                mcity.add(city_l_name);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(Construction_info.this);
                            final AlertDialog dialog_provicen = builder.create();
                            final View root;
                            final ListView lv;
                            Button exit;
                            root = View.inflate(Construction_info.this, R.layout.address_spinner_lv, null);
                            dialog_provicen.setTitle("请选择市");
                            dialog_provicen.setView(root);
                            lv = (ListView) root.findViewById(R.id.tv_lv);
                            exit = (Button) root.findViewById(R.id.tv_bt);
                            exit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog_provicen.dismiss();
                                }
                            });
                            lv.setAdapter(new ConstructionAddrAdapter(Construction_info.this, mcity));
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                    // The city pick appends with a slash separator, and the area
                                    // dialog then uses the same row index inside city.
                                    sb_address.append("/" + mcity.get(position));
                                    dialog_provicen.dismiss();
                                    //---------------------------------以下是县级县级县级县级县级县级县级县级县级县级县级县级县级县级县级县级县级--------------------------------------
                                    w_city = mcity.get(position);
                                    try {
                                        // Area entries are plain strings, not objects, so they are
                                        // taken directly from the array.
                                        JSONArray area = city.getJSONObject(position).getJSONArray("area");
                                        for (int k = 0; k < area.length(); k++) {
                                            String area_l_name = (String) area.get(k);
                                            marea.add(area_l_name);
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Construction_info.this);
                                        final AlertDialog dialog_provicen = builder.create();
                                        final View root;
                                        final ListView lv;
                                        Button exit;
                                        root = View.inflate(Construction_info.this, R.layout.address_spinner_lv, null);
                                        dialog_provicen.setTitle("请选择区/县");
                                        dialog_provicen.setView(root);
                                        lv = (ListView) root.findViewById(R.id.tv_lv);
                                        exit = (Button) root.findViewById(R.id.tv_bt);
                                        exit.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_provicen.dismiss();
                                            }
                                        });
                                        lv.setAdapter(new ConstructionAddrAdapter(Construction_info.this, marea));
                                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                                sb_address.append("/" + marea.get(position));
                                                dialog_provicen.dismiss();
                                                // addr receives its text only here, when the third
                                                // pick completes the region.
                                                addr.setText(sb_address.toString());
                                                w_area = marea.get(position);
                                            }
                                        });
                                        dialog_provicen.show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialog_provicen.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The province dialog is shown after its listeners are set, which starts the
                // chain; each later dialog is created only when a row in the previous one is
                // tapped.
                dialog_provicen.show();
            }
        });
    }

    /*
    省市区查询
     */
    public void getPlaceandDanjia() {
        // A new request queue is created on every call, including each retry.
        queue = Volley.newRequestQueue(this);
        JsonArrayRequest request = new JsonArrayRequest("http://www.demo-host.example/server_api/jsonfile/unit_price.json",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // Volley calls this listener on the main thread; the array is passed
                        // through mHandler, which assigns it to arry.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.obj = jsonArray;
                        mHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure arry keeps its previous value, and the error layout with its retry
                // button replaces the form.
                construction_ll_error.setVisibility(View.VISIBLE);
                construction_ll_nomal.setVisibility(View.GONE);
            }
        });
        queue.add(request);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the back view: it opens IndexActivity and finishes this
        // screen. The method returns false for every key and never calls the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK://监控/拦截/屏蔽返回键
                startActivity(new Intent(Construction_info.this, IndexActivity.class));
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish is called again during destruction; System.gc and System.runFinalization only
        // request a collection and finalization, they do not force them.
        finish();
        System.gc();
        System.runFinalization();
    }
}
