/*
 * Shows the profile screen: the installed version, a customer-service call dialog, a link to
 * Me_qy, an update check and a logout dialog. onCreateView reads the "config" preferences, then
 * initView reads the installed version from PackageManager, and initListener wires the four rows.
 * The update row calls getUpdate, whose Volley result is posted to handler as message 273, or 274
 * on error. handler compares the published version_code with versioncode and may offer
 * downLoadNewVersion, which queues the APK in DownloadManager and stores the download id.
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
import com.ixnelio.user.activity.LoginActivity;
import com.ixnelio.user.activity.Me_qy;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.view.GifView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心界面
 */

public class Me extends Fragment {

    private View root;
    /**
     * Clickable rows: customer service call, Me_qy link, update check and logout.
     */
    private RelativeLayout callkf, qy, update, exit;
    private TextView version_name;
    private String versionName;
    /**
     * Installed versionCode compared with the server's version_code; it stays 0 if the package
     * lookup fails, so any published code above 0 then counts as newer.
     */
    private int versioncode;
    private GifView gifView;
    private RequestQueue queue;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private AlertDialog updateDialog;
    /**
     * The "config" preferences; logout removes only the "pwd" entry.
     */
    private SharedPreferences sp;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(getActivity(), R.layout.fragment_me, null);
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        initView();
        initListener();
        return root;
    }

    private void initView() {
        gifView = (GifView) root.findViewById(R.id.gifview);
        // The spinner resource is loaded here, but the update row is what makes it visible.
        gifView.setMovieResource(R.drawable.loading);
        callkf = (RelativeLayout) root.findViewById(R.id.me_callkefu);
        qy = (RelativeLayout) root.findViewById(R.id.me_quanyi);
        update = (RelativeLayout) root.findViewById(R.id.update);
        exit = (RelativeLayout) root.findViewById(R.id.exit);
        version_name = (TextView) root.findViewById(R.id.me_version_name);
        PackageManager manager = getActivity().getPackageManager();
        try {
            // Looks up this app's own package; on NameNotFoundException the version label stays
            // unset and versioncode stays 0.
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = info.versionName;
            version_name.setText("版本：" + versionName);
            versioncode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
        callkf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, and its buttons dismiss that same instance.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog = builder.create();
                View root = View.inflate(getActivity(), R.layout.call_dialog, null);
                Button call = (Button) root.findViewById(R.id.dialog_call);
                Button cancle = (Button) root.findViewById(R.id.dialog_cancle);
                TextView phone = (TextView) root.findViewById(R.id.dialog_phone);
                phone.setText("029-55501234");
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials at once rather than opening the dialer, which on
                        // Android requires the CALL_PHONE permission.
                        startActivity(new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + "02955501234")));
                        dialog.dismiss();
                    }
                });
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setView(root);
                dialog.show();
            }
        });
        qy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Me_qy and finishes the host activity, so going back does not return to it.
                startActivity(new Intent(getActivity(), Me_qy.class));
                getActivity().finish();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked here and again inside getUpdate; the spinner is shown
                // only when a request is about to be sent.
                if (!IsNetWork.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
                } else {
                    gifView.setVisibility(View.VISIBLE);
                    getUpdate();
                }
            }
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog = builder.create();
                View mView = View.inflate(getActivity(), R.layout.me_exit_dialog, null);
                // The view is attached and shown before its buttons are looked up; the listeners
                // still apply because they only need the inflated view.
                dialog.setView(mView);
                dialog.show();
                Button exit = (Button) mView.findViewById(R.id.dialog_exit);
                Button cancle = (Button) mView.findViewById(R.id.dialog_cancle);
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Only the saved password is removed; the token and other "config" values
                        // are left before LoginActivity opens and this activity finishes.
                        sp.edit().remove("pwd").apply();
                        getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                });
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A detached fragment has no activity, so late responses are ignored.
            if (getActivity() == null) return;
            // Message 274 comes from the request's error listener and only hides the spinner.
            if (msg.what == 274) {
                gifView.setVisibility(View.GONE);
            }
            if (msg.what == 273) {
                final JSONObject root = (JSONObject) msg.obj;
                final String url;
                try {
                    // All three keys are required; if one is missing the JSONException branch
                    // hides the spinner and no dialog appears.
                    url = root.getString("url");
                    String version_name = root.getString("version_name");
                    String version_code = root.getString("version_code");
                    // The server sends version_code as a string and it is parsed before comparing;
                    // for example, "12" against an installed 11 shows the update dialog, while
                    // "11" only hides the spinner.
                    if (Integer.valueOf(version_code) > versioncode) {
                        gifView.setVisibility(View.GONE);
                        updateDialog = new AlertDialog.Builder(getActivity()).create();
                        View v = View.inflate(getActivity(), R.layout.update_dialog, null);
                        updateDialog.setView(v);
                        // The dialog ignores touches outside it, so the user has to pick download
                        // or cancel.
                        updateDialog.setCanceledOnTouchOutside(false);
                        updateDialog.show();
                        TextView versionname = (TextView) v.findViewById(R.id.dialog_version_name);
                        versionname.setText("版本号：" + version_name);
                        Button update = (Button) v.findViewById(R.id.dialog_down);
                        Button cancle = (Button) v.findViewById(R.id.dialog_cancle);
                        update.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // "url" is a path that is appended to the fixed host before
                                // downloading.
                                downLoadNewVersion("https://www.appvendor.example" + url);
                                updateDialog.dismiss();
                            }
                        });
                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateDialog.dismiss();
                            }
                        });
                    } else {
                        gifView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    gifView.setVisibility(View.GONE);
                }

            }
        }
    };

    /**
     * Fetches the published version file; each call creates a new request queue.
     */
    private void getUpdate() {
        if (!IsNetWork.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
        } else {
            // The listeners below post the result to handler, using 273 for a response and 274 for
            // an error.
            queue = Volley.newRequestQueue(getActivity());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.appvendor.example/server_api/jsonfile/u_version.json", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Message msg = handler.obtainMessage();
                            msg.what = 273;
                            msg.obj = jsonObject;
                            handler.sendMessage(msg);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Message msg = handler.obtainMessage();
                    msg.what = 274;
                    handler.sendMessage(msg);
                }
            });
            queue.add(request);
        }
    }


    /**
     * Queues the APK download with the system DownloadManager, which runs it outside this fragment
     * and posts a notification when it completes.
     */
    private void downLoadNewVersion(String url) {
        DownloadManager dManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file always gets the same name in the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "七个矮人.apk");
        request.setTitle("下载");
        request.setDescription("七个矮人正在下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The APK MIME type is set so that the completed download is handled as an installable
        // package.
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        // The id returned by enqueue is stored under "id" in the "newVerSion" preferences so the
        // download can be looked up again later.
        long id = dManager.enqueue(request);
        SharedPreferences sPreferences = getActivity().getSharedPreferences("newVerSion", Context.MODE_PRIVATE);
        sPreferences.edit().putLong("id", id).apply();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the inflated view, then requests garbage collection and finalization.
        if (root != null) {
            root = null;
        }
        System.gc();
        System.runFinalization();
    }
}
