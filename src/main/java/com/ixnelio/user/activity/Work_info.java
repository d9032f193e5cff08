/*
 * Screen for picking a worker kind and booking one. On creation it downloads a JSON array of
 * worker kinds. The handler then inflates the layout, builds one image page and one title per
 * kind, fetches per-kind worker arrays for a second pager of fragments, and attaches the
 * listeners. Network callbacks never touch views themselves: each posts a Message, and its what
 * value picks the handler branch (0 kind list, 1 error, 2 booking reply, 3 worker arrays). Booking
 * reads the stored token, the address fields and the current page title, then either posts an
 * order or, for one kind, offers a phone call.
 */
package com.ixnelio.user.activity;

import android.Manifest.permission;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.astuetz.PagerSlidingTabStrip;
import com.ixnelio.user.R;
import com.ixnelio.user.adapter.WorkersPagerAdapter;
import com.ixnelio.user.adapter.Yw_PagerAdapter;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.fragment.Yewu;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.Conts;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Also serves as the page-change listener of the image pager, so the current index is tracked here
 * and mirrored onto the button label and the fragment pager.
 */
public class Work_info extends AppCompatActivity implements ViewPager.OnPageChangeListener{

    private View back;
    private ViewPager pager;
    /**
     * Built by getRes together with titles, so index i of both lists always refers to the same
     * worker kind; the pager adapter and the title lookups rely on this.
     */
    private List<ImageView> images;
    private PagerSlidingTabStrip tabs;
    /**
     * Worker-kind titles from the server; putOrder and the foreman button switch on the title at
     * the image pager's current index.
     */
    private List<String> titles;
    /**
     * Set in onPageSelected and applied only once scrolling goes idle.
     */
    private int currentposition;
    private WorkersPagerAdapter adapter;
    private ViewPager yw_pager;
    private Button work_handler;
    /**
     * Booking dialog, kept in a field so the reply callbacks and onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Confirm button inside the booking dialog; it is disabled while a booking is in flight and
     * re-enabled on failure or on a disconnect callback.
     */
    private Button yuyue;
    private Button work_gs;
    private Button work_gygf;
    private String w_provicen;
    private String w_city;
    private String w_area;
    private String address;
    private String ontime;
    private String token;
    private String id;
    private RequestQueue queue;
    /**
     * Static, so its value is shared by every instance and outlives the activity. It is reset to
     * "a" when the kind list loads, and keeps its previous value if the current title matches no
     * case in putOrder.
     */
    private static String o_w_kind;
    private String code;
    /**
     * Preferences file holding token, id and phone; the token is removed here whenever the server
     * rejects it.
     */
    private SharedPreferences sp;
    /**
     * Preferences file holding the province, city, area, address and time that are copied into the
     * order.
     */
    private SharedPreferences sp_info;
    /**
     * The next six arrays are filled from the what == 3 reply. The foreman button hands one of
     * them to GsActivity through Conts.gs_info.
     */
    private JSONArray demolition_worker;
    private JSONArray circuit_worker;
    private JSONArray tiling_worker;
    private JSONArray carpentry_worker;
    private JSONArray paint_worker;
    private JSONArray mount_worker;
    private JSONArray weixiugong;
    private JSONArray gongzhang;
    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object tracks open activities and owns the service connection and the
        // connection callback used during re-login.
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        sp = getSharedPreferences("config",MODE_PRIVATE);
        sp_info = getSharedPreferences("Construction_info",MODE_PRIVATE);
        // Nothing is inflated yet; setContentView runs only once the kind list arrives or fails.
        getWorkersRes();
    }

    /**
     * Created on the main thread, so every branch runs on the UI thread and can touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The kind list has arrived: build the whole screen from it.
            if(msg.what == 0){
                JSONArray jsonarr = (JSONArray) msg.obj;
                // Must come before initView, which looks up views in this layout.
                setContentView(R.layout.activity_work_info);
                // Fills images and titles, which the adapter below and the initial button label
                // need.
                getRes(jsonarr);
                initView();
                initDate();
                adapter = new WorkersPagerAdapter(images, titles);
                pager.setAdapter(adapter);
                // Asynchronous; its reply is handled as what == 3 only after this branch returns,
                // by which time yw_pager is already set.
                getWorkerOff();  //加载工种数据
                tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
                // The pager already has its adapter at this point, so the tab strip can take its
                // tab titles from it.
                tabs.setViewPager(pager);
                tabs.setOnPageChangeListener(Work_info.this);
                tabs.setIndicatorHeight(5);
                WindowManager wm = getWindowManager();
                // Screen width in pixels: wider than 1000 gets text size 40, anything else gets
                // 25.
                if(wm.getDefaultDisplay().getWidth()>1000){
                    tabs.setTextSize(40);
                }else{
                    tabs.setTextSize(25);
                }
                tabs.setTabBackground(R.drawable.bt_login);
                tabs.setIndicatorColorResource(R.color.color_bt_long);
                // Assumes the list has at least one kind; page 0 is selected without animation
                // just below.
                work_handler.setText(titles.get(0)+"预约");
                pager.setCurrentItem(0,false);
                o_w_kind = "a";
                initListener(); //确保都获取到控件
            }else if(msg.what == 1){
                setContentView(R.layout.error);
                findViewById(R.id.error_reflash).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getWorkersRes();
                    }
                });
            }else if(msg.what == 2){   //预约请求结果返回；
                // A reply arrived, so the confirm button becomes usable again whatever the code
                // says.
                yuyue.setClickable(true);
                JSONObject root = (JSONObject) msg.obj;
                try {
                    code = root.getString("code");
                    // "100" opens OrderRes and closes this screen.
                    if(code.equals("100")){   //预约成功
                        startActivity(new Intent(Work_info.this,OrderRes.class));
                        finish();
                    }else if(code.equals("107")){ //token过期，重新登陆
                        sp.edit().remove("token").apply();
                        if(application.getmConnection()!=null){
                            if(Qvalue.isServerWork){
                                stopService(new Intent(Work_info.this, AiRenService.class));
                            }
                            startService(new Intent(Work_info.this, AiRenService.class));
                            application.setCallBack(new MyApplication.CallBack() {
                                @Override
                                public void isContectedCallBack() {
                                    putOrder();
                                }

                                @Override
                                public void disContectedCallBack() {

                                }
                            });
                        }
                    }else if(code.equals("101")){
                        sp.edit().remove("token").apply();
                        System.exit(0);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else if(msg.what == 3){
                JSONObject root = (JSONObject) msg.obj;
                try {
                    // Any missing key throws, which skips building the fragment pager entirely.
                    demolition_worker = root.getJSONArray("Demolition_worker");
                    circuit_worker = root.getJSONArray("Circuit_worker");
                    tiling_worker = root.getJSONArray("tiling_worker");
                    carpentry_worker = root.getJSONArray("carpentry_worker");
                    paint_worker = root.getJSONArray("paint_worker");
                    mount_worker = root.getJSONArray("mount_worker");
                    List<Fragment> yw_lv = new ArrayList<Fragment>();
                    // Eight fragment pages are built: six from the worker arrays' JSON text, then
                    // two with empty strings. Each page is created through Yewu.newInstance.
                    List<String> mTitles = Arrays.asList(demolition_worker.toString(),circuit_worker.toString(),carpentry_worker.toString(),
                            tiling_worker.toString(),paint_worker.toString(),mount_worker.toString(),"", "");
                    for (int i=0 ; i < mTitles.size() ; i++){
                        Yewu yewu = Yewu.newInstance(mTitles.get(i));
                        yw_lv.add(yewu);
                    }
                    yw_pager.setAdapter(new Yw_PagerAdapter(getSupportFragmentManager(),yw_lv));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only valid after setContentView(R.layout.activity_work_info) in the what == 0 branch.
     */
    private void initView() {
        back = findViewById(R.id.activity_work_info_back);
        pager = (ViewPager) findViewById(R.id.activity_work_info_pager);
        yw_pager = (ViewPager) findViewById(R.id.yw_pager);
        work_handler = (Button) findViewById(R.id.activity_work_info_Handler);
        work_gs = (Button) findViewById(R.id.activity_work_info_gs);
        work_gygf = (Button) findViewById(R.id.activity_work_info_gygf);
    }

    /**
     * Missing keys read as empty strings.
     */
    private void  initDate(){
        token = sp.getString("token", "");
        id = sp.getString("id", "");
        w_provicen = sp_info.getString("w_provicen", "");
        w_city = sp_info.getString("w_city", "");
        w_area = sp_info.getString("w_area", "");
        address = sp_info.getString("address", "");
        ontime = sp_info.getString("ontime", "");
    }

    private void initListener() {
        // Returns to Construction_info with back_c = 1, the same as the hardware back key in
        // onKeyDown.
        back.setOnClickListener(new View.OnClickListener() {  //返回
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(Work_info.this,Construction_info.class);
                i.putExtra("back_c",1);
                startActivity(i);
                finish();
            }
        });
        pager.addOnPageChangeListener(this);
        yw_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the fragment pager moves the image pager to the same index; the reverse
                // happens in onPageScrollStateChanged.
                pager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        work_handler.setOnClickListener(new View.OnClickListener() {//预约
            @Override
            public void onClick(View v) {
                // Without a network the dialog is never shown.
                if(!IsNetWork.isNetworkAvailable(Work_info.this)){
                    Toast.makeText(Work_info.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Work_info.this);
                    dialog = builder.create();
                    View view = View.inflate(Work_info.this, R.layout.yuyue_dialog, null);
                    dialog.setView(view);
                    yuyue = (Button) view.findViewById(R.id.dialog_yuyue);
                    Button cancle = (Button) view.findViewById(R.id.dialog_cancle);
                    yuyue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {  //进行网络请求
                            // Read fresh on every click rather than from the token field, because
                            // the re-login flow can replace it.
                            String mToken = sp.getString("token","");
                            // With an empty token the service is restarted, whether or not the
                            // connection is up, and the order waits for the new token.
                            if(mToken.equals("")){//token为空  判断是否请求上
                                sp.edit().remove("token").apply();
                                // When getmConnection() is null nothing happens, and the dialog
                                // stays open.
                                if(application.getmConnection()!=null){
                                    if(Qvalue.isServerWork){
                                        stopService(new Intent(Work_info.this, AiRenService.class));
                                    }
                                    startService(new Intent(Work_info.this, AiRenService.class));
                                    application.setCallBack(new MyApplication.CallBack() {
                                        @Override
                                        public void isContectedCallBack() {
                                            // Runs on connect: disable the confirm button, send
                                            // the order, then close the dialog.
                                            yuyue.setClickable(false);
                                            putOrder();
                                            dialog.dismiss();
                                        }

                                        @Override
                                        public void disContectedCallBack() {
                                            yuyue.setClickable(true);
                                        }
                                    });
                                }
                            }else{//token不为空   直接预约工人
                                //链接服务器预约
                                yuyue.setClickable(false);
                                putOrder();
                                dialog.dismiss();
                            }
                        }
                    });
                    cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        work_gs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Chooses which worker array GsActivity receives from the current page title. Two
                // titles pass null, and a title matching no case does nothing.
                switch (titles.get(pager.getCurrentItem())){  //跳转到工长界面，页面设置哪个工友的工长
                    case "水电工":
                        i.setClass(Work_info.this,GsActivity.class);
                        Conts.gs_info = circuit_worker;
                        startActivity(i);
                        finish();
                        break;
                    case "木工":
                        i.setClass(Work_info.this,GsActivity.class);
                        Conts.gs_info = carpentry_worker;
                        startActivity(i);
                        finish();
                        break;
                    case "瓦工":
                        i.setClass(Work_info.this,GsActivity.class);
                        Conts.gs_info = tiling_worker;
                        startActivity(i);
                        finish();
                        break;
                    case "油漆工":
                        i.setClass(Work_info.this,GsActivity.class);
                        Conts.gs_info = paint_worker;
                        startActivity(i);
                        finish();
                        break;
                    case "安装工":
                        Conts.gs_info = mount_worker;
                        i.setClass(Work_info.this,GsActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case "维修工":
                        Conts.gs_info = null;
                        i.setClass(Work_info.this,GsActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case "工长":
                        Conts.gs_info = null;
                        i.setClass(Work_info.this,GsActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case "拆除工":
                        Conts.gs_info = demolition_worker;
                        i.setClass(Work_info.this,GsActivity.class);
                        startActivity(i);
                        finish();
                        break;
                }
            }
        });
        work_gygf.setOnClickListener(new View.OnClickListener() {  //跳转工程流程
            @Override
            public void onClick(View v) {
                // Same network check as booking, then opens ProcessMethod and closes this screen.
                if(!IsNetWork.isNetworkAvailable(Work_info.this)){
                    Toast.makeText(Work_info.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
                }else{
                    Intent i = new Intent();
                    i.setClass(Work_info.this,ProcessMethod.class);
                    startActivity(i);
                    finish();
                }
            }
        });
    }

    private void getWorkersRes() {
        // Each request builds a new RequestQueue and overwrites the queue field.
        queue = Volley.newRequestQueue(this);
        JsonArrayRequest request = new JsonArrayRequest("http://www.airen-server.example/server_api/jsonfile/workers.json",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        // A success posts what = 0 with the array, so all view work happens in the
                        // handler.
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = array;
                        handler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure posts what = 1, which shows the error layout.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
        queue.add(request);
    }

    /**
     * Fetches one JSON object whose arrays feed both the fragment pager and the foreman button.
     */
    private void getWorkerOff() {  //工种数据
        queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "http://www.airen-server.example/server_api/jsonfile/worker_off.json", null,
                new Response.Listener<JSONObject>() {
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
                // A failure here also swaps the whole screen for the error layout, even though the
                // kind list has already loaded.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
        queue.add(request);
    }

    /**
     * Builds the order body from the location fields that initDate loaded, the kind letter and the
     * stored phone and token. It then posts the order, or, for kind "g", shows a call dialog
     * instead.
     */
    private void putOrder() {
        JSONObject root = new JSONObject();
        try {
            root.put("o_province",w_provicen);
            root.put("o_city",w_city);
            root.put("o_area",w_area);
            root.put("o_address",address);
            root.put("o_ontime",ontime);
            // Maps the current page title to a letter: the eight cases give "a" through "h" in
            // order, so the fifth case sends o_w_kind = "e".
            switch (titles.get(pager.getCurrentItem())) {  //设置预约哪个工种的工友
                case "水电工":
                    o_w_kind = "a";
                    break;
                case "木工":
                    o_w_kind = "b";
                    break;
                case "瓦工":
                    o_w_kind = "c";
                    break;
                case "油漆工":
                    o_w_kind = "d";
                    break;
                case "安装工":
                    o_w_kind = "e";
                    break;
                case "维修工":
                    o_w_kind = "f";
                    break;
                case "工长":
                    o_w_kind = "g";
                    break;
                case "拆除工":
                    o_w_kind = "h";
                    break;
            }
            root.put("o_w_kind",o_w_kind);
            // The user id is sent twice: as a number in o_u_id and as the original string in
            // n_objectid.
            int i = Integer.valueOf(id);
            root.put("o_u_id",i);
            root.put("u_phone",sp.getString("phone",""));
            root.put("u_token",sp.getString("token",""));
            root.put("n_status","1");
            root.put("n_objectid",id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.w("测试：---", "putOrder: "+o_w_kind);
        // Kind "g" is not posted; the user gets a call dialog instead and no booking reply ever
        // arrives.
        if(o_w_kind.equals("g")){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final android.app.AlertDialog dialog = builder.create();
            View callView = View.inflate(this,R.layout.call_dialog,null);
            Button call  = (Button) callView.findViewById(R.id.dialog_call);
            Button cancle = (Button) callView.findViewById(R.id.dialog_cancle);

            TextView phone = (TextView) callView.findViewById(R.id.dialog_phone);
            phone.setText("029-55500000");
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call starts only if CALL_PHONE is already granted; otherwise the click
                    // does nothing and the dialog stays open.
                    if(ActivityCompat.checkSelfPermission(Work_info.this,permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED){
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:02955500000")));
                        dialog.dismiss();
                    }

                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setView(callView);
            dialog.show();
        }else {
            queue = Volley.newRequestQueue(this);
            // The order is POSTed as JSON, and the reply comes back through the handler as what ==
            // 2.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "https://www.airen-server.example/api/v1.0/bespoke", root, new Response.Listener<JSONObject>() {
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
                    // Failure only re-enables the confirm button, with no message to the user.
                    yuyue.setClickable(true);
                }
            });
            queue.add(request);
        }
    }

    /**
     * Rebuilds both lists from scratch. An element missing w_kind or w_pic throws before either
     * add, so it is skipped and the two lists stay the same length.
     */
    private void getRes(JSONArray jsonarr) {
        images = new ArrayList<ImageView>();
        titles = new ArrayList<String>();
        for(int i=0;i<jsonarr.length();i++){
            try {
                JSONObject json = (JSONObject) jsonarr.get(i);
                String w_kind = json.getString("w_kind");
                String w_pic = json.getString("w_pic");
                ImageView iv = new ImageView(this);
                // Rounded, center-cropped and memory-cached; shows the launcher icon while loading
                // and error_imgs on failure.
                ImageOptions imageOptions = new ImageOptions.Builder()
                        .setRadius(DensityUtil.dip2px(5))
                        .setCrop(true)
                        .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                        .setLoadingDrawableId(R.mipmap.ic_launcher)
                        .setUseMemCache(true)
                        .setFailureDrawableId(R.drawable.error_imgs).build();
                // w_pic is appended to the server base path, so it is expected to start with a
                // slash.
                x.image().bind(iv, "http://www.airen-server.example/server_api" + w_pic, imageOptions);
                images.add(iv);
                titles.add(w_kind);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only recorded here; the visible updates wait for the idle state below.
        currentposition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The label and yw_pager update only after a swipe settles, not on each intermediate page.
        if(state == ViewPager.SCROLL_STATE_IDLE){
            work_handler.setText(titles.get(currentposition) + "预约");
            pager.setCurrentItem(currentposition, false);
            yw_pager.setCurrentItem(currentposition);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens Construction_info with back_c = 1 and finishes. False is returned for every
        // key, so default handling still runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent i = new Intent();
            i.setClass(Work_info.this,Construction_info.class);
            i.putExtra("back_c",1);
            startActivity(i);
            finish();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-showing dialog keeps its window from outliving the destroyed
        // activity.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        System.gc();
        System.runFinalization();
    }
}
