/*
 * Shows the home screen: a banner of server-provided images whose caption follows the selected
 * page, a button that opens the construction info screen, and an error panel with a retry button
 * when no network is available. onCreateView looks up the views, reads the installed version code
 * and starts a version check, then fetches the banner data. Both network calls share one lazily
 * created Volley queue and hand their JSON to a Handler, which fills the banner or, when the
 * server version is newer, shows an update dialog that enqueues an APK download through
 * DownloadManager. onDestroyView stops the banner's auto play and drops references.
 */
package com.ixnelio.user.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixnelio.user.R;
import com.ixnelio.user.activity.Construction_info;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.view.FlyBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：首页页面:
 */
public class Home extends Fragment  {

    private View root;
    /**
     * Created on first use by either initDate or getUpdate and then reused, so both requests go
     * through the same queue.
     */
    private RequestQueue queue;
    private List<ImageView> images;
    private List<String> contents;
    private List<String> titles;
    private FlyBanner mBannerNet;
    private Button bt_find_work;
    private TextView tv_title;
    private TextView tv_content;
    private AlertDialog updateDialog;
    /**
     * Installed versionCode, read in initView before getUpdate runs; compared with the server's
     * version_code in mhandler.
     */
    private int versioncode;
    /**
     * Last banner array received; cleared in onDestroyView.
     */
    private JSONArray jsonarr;
    private LinearLayout home_ll_error;
    private LinearLayout home_ll_nomal;
    private Button error_reflash;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(getActivity(), R.layout.fragment_home, null);
        // initView must run first: init toggles home_ll_nomal and home_ll_error, which are only
        // found there.
        initView();
        init();
        return root;
    }

    /**
     * Picks the normal or the error panel from the current network state; the retry button calls
     * init again, so the check repeats on every tap until the network is back and the data is
     * loaded.
     */
    private void init() {
        if (IsNetWork.isNetworkAvailable(getActivity())) {
            home_ll_nomal.setVisibility(View.VISIBLE);
            home_ll_error.setVisibility(View.GONE);
            initDate();
            initListener();
        }else{
            home_ll_nomal.setVisibility(View.GONE);
            home_ll_error.setVisibility(View.VISIBLE);
            error_reflash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    init();
                }
            });
        }
    }

    /**
     * Besides binding views, reads this package's own versionCode and starts the update check; if
     * the package lookup fails, versioncode stays 0 and no check is sent.
     */
    private void initView() {
        mBannerNet = (FlyBanner) root.findViewById(R.id.banner_1);
        bt_find_work = (Button) root.findViewById(R.id.fragment_bt);
        tv_title = (TextView) root.findViewById(R.id.fragment_title);
        tv_content = (TextView) root.findViewById(R.id.fragment_content);
        home_ll_error = (LinearLayout) root.findViewById(R.id.home_ll_error);
        home_ll_nomal = (LinearLayout) root.findViewById(R.id.home_ll_nomal);
        error_reflash = (Button) root.findViewById(R.id.error_reflash);

        PackageManager mPackageManager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            info = mPackageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versioncode = info.versionCode;
            getUpdate();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are set only after a successful network check in init, so the banner captions and
     * the button do nothing while the error panel is shown.
     */
    private void initListener() {
        mBannerNet.flyBannerPageChangeListener(new FlyBanner.AddPager_FlyBannerListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // titles is null until the first response arrives, so early page changes leave the
                // text as is.
                if (titles != null) {
                    // Positions 1 to 4 show entries 0 to 3, and position 5 shows entry 0 again;
                    // position 0 and any other value leave the text unchanged. Once loaded, this
                    // reads up to index 3, so the list needs at least four entries.
                    switch (position) {
                        case 1:
                            tv_title.setText(titles.get(0));
                            tv_content.setText(contents.get(0));
                            break;
                        case 2:
                            tv_title.setText(titles.get(1));
                            tv_content.setText(contents.get(1));
                            break;
                        case 3:
                            tv_title.setText(titles.get(2));
                            tv_content.setText(contents.get(2));
                            break;
                        case 4:
                            tv_title.setText(titles.get(3));
                            tv_content.setText(contents.get(3));
                            break;
                        case 5:
                            tv_title.setText(titles.get(0));
                            tv_content.setText(contents.get(0));
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bt_find_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Construction_info.class));
                // Finishing the host activity means Back from the construction screen does not
                // return here.
                getActivity().finish();
            }
        });
    }

    /**
     * Requests the banner JSON array and posts it to handler with what 0; getRes then builds the
     * banner.
     */
    private void initDate() {
        if (IsNetWork.isNetworkAvailable(getActivity())) {
            if (queue == null) {
                queue = Volley.newRequestQueue(getActivity());
            }
            // The response is not parsed here; it is wrapped in a Message and passed to handler.
            JsonArrayRequest request = new JsonArrayRequest("http://www.service-host.example/server_api/jsonfile/shouye_info.json", new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray jsonArray) {
                    Message msg = handler.obtainMessage();
                    msg.what=0;
                    msg.obj=jsonArray;
                    handler.sendMessage(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });

            queue.add(request);
        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
            // The inflated layout is kept in root but not returned by onCreateView; its retry
            // button repeats initDate.
            root = View.inflate(getActivity(), R.layout.error, null);
            Button bt = (Button) root.findViewById(R.id.error_reflash);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initDate();
                }
            });
        }


    }

    /**
     * Receives the banner array from initDate's response; messages with any other what value are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A response can arrive after the fragment has left its activity; getActivity() is
            // then null, and the ImageViews and views below need a Context.
            if (getActivity() == null) return;
            if(msg.what==0){
                jsonarr = (JSONArray) msg.obj;

                if(jsonarr!=null){
                    getRes(jsonarr);
                }
            }
        }
    };

    /**
     * Rebuilds contents, images and titles in step, one entry per array element, so index i of
     * each list belongs to the same item, then sets the banner URLs and shows entry 0's text.
     */
    private void getRes(JSONArray array) {
        contents = new ArrayList<>();
        images = new ArrayList<>();
        titles = new ArrayList<>();
        try {
            List<String> imgesUrl = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each element must be an object with content, image and title; a missing key
                // throws JSONException, which ends the loop and leaves the lists holding only the
                // entries parsed so far, with the banner not updated.
                JSONObject json = (JSONObject) array.get(i);
                //内容
                String content = json.getString("content");
                contents.add(content);
                //图片
                ImageView iv = new ImageView(getActivity());
                imgesUrl.add("http://www.service-host.example/server_api" + json.getString("image"));
                images.add(iv);
               String title = json.getString("title");
                titles.add(title);
            }
            if (mBannerNet == null) {
                mBannerNet = (FlyBanner) root.findViewById(R.id.banner_1);
            }
            mBannerNet.setImagesUrl(imgesUrl);
            // Reads index 0, so the array needs at least one element.
            tv_title.setText(titles.get(0));
            tv_content.setText(contents.get(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
       handler.sendEmptyMessageDelayed(2,5000);
    }

    /**
     * Handles the version response from getUpdate with what 0x111 and shows the update dialog only
     * when the server version is higher.
     */
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            if (msg.what == 0x111) {
                JSONObject root = (JSONObject) msg.obj;
                try {
                    final String url = root.getString("url");
                    String version_name = root.getString("version_name");
                    String version_code = root.getString("version_code");
                    // version_code comes as a string and is parsed before comparing, e.g. server
                    // "12" against installed 11 shows the dialog, while 11 or lower shows nothing.
                    if (Integer.valueOf(version_code) > versioncode) {
                        updateDialog = new AlertDialog.Builder(getActivity()).create();
                        View v = View.inflate(getActivity(), R.layout.update_dialog, null);
                        updateDialog.setView(v);
                        // Touching outside does not close the dialog; only the download or cancel
                        // button dismisses it.
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.show();
                        TextView versionname = (TextView) v.findViewById(R.id.dialog_version_name);
                        versionname.setText("版本号：" + version_name);
                        Button update = (Button) v.findViewById(R.id.dialog_down);
                        Button cancle = (Button) v.findViewById(R.id.dialog_cancle);
                        update.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The url field is appended to the host, so it needs to start with
                                // the path it should form.
                                downLoadNewVersion("https://www.service-host.example" + url);
                                updateDialog.dismiss();
                            }
                        });
                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateDialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Fetches the version JSON and hands it to mhandler; without network it shows a toast and
     * sends nothing.
     */
    private void getUpdate() {
        if (!IsNetWork.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            if (queue == null) {
                queue = Volley.newRequestQueue(getActivity());
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.service-host.example/server_api/jsonfile/u_version.json", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Message msg = mhandler.obtainMessage();
                    msg.what = 0x111;
                    msg.obj = jsonObject;
                    mhandler.sendMessage(msg);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
            queue.add(request);
        }
    }

    /**
     * Queues the APK in DownloadManager with a fixed file name under the public Downloads folder
     * and a notification that stays after completion.
     */
    private void downLoadNewVersion(String url) {
        //创建下载任务
        DownloadManager dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //设置下载路径
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "七个矮人.apk");
        //设置通知栏的标题
        request.setTitle("下载");
        //设置通知栏的描述
        request.setDescription("七个矮人正在下载");
        //设置通知栏的显示样式
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //设置文件类型
        request.setMimeType("application/vnd.android.package-archive");
        //允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();
        //设置是否在下载管理界面中显示
        request.setVisibleInDownloadsUi(true);

        //开始下载
        long id = dManager.enqueue(request);
        // Saves the id returned by enqueue, the handle DownloadManager uses to query or remove
        // this download, under key id in the newVerSion preferences.
        SharedPreferences sPreferences = getActivity().getSharedPreferences("newVerSion", Context.MODE_PRIVATE);
        sPreferences.edit().putLong("id", id).apply();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both branches clear root; the banner is stopped only when a view was created.
        if (root != null) {
            mBannerNet.stopAutoPlay();
            jsonarr = null;
            root = null;
        } else {
            root = null;
        }
        // These calls only ask the VM to collect and finalize; they do not force it.
        System.gc();
        System.runFinalization();
    }
}
