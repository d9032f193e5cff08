/*
 * A fragment that loads the signed-in user's messages from the server and shows them in a list,
 * with loading, empty and error states. onCreateView reads the shared "config" preferences, binds
 * the views in initView, then init checks the network and calls initDates, which leads to getMsg.
 * getMsg either waits for the socket service to connect, through a callback registered on
 * MyApplication that calls it again, or sends a Volley GET whose reply goes to the handler. The
 * handler switches on the reply's code, rebuilds mesgList and the adapter, and may clear the
 * stored token so that the next getMsg restarts AiRenService. The token, the application callback
 * and mesgList are shared between these paths.
 */
package com.ixnelio.user.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.ixnelio.user.adapter.MesgBaseAdapter;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.service.AiRenService;
import com.ixnelio.user.utils.IsNetWork;
import com.ixnelio.user.utils.Qvalue;
import com.ixnelio.user.view.GifView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views found in initView, the request queue, and the last parsed data and message list.
 */
public class Mesg extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private GifView gifView;
    private View root;
    private ListView lv;
    private SharedPreferences sp;
    private MyApplication application;
    private JSONArray data;
    private TextView mesg_msg;
    private Button error_reflash;
    private RequestQueue queue;
    private LinearLayout mesg_ll_error;
    private List<com.ixnelio.user.entity.Mesg> mesgList;
    private RelativeLayout mesg_rl_nomal;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same "config" preferences file that AiRenService reads and from which it removes
        // "token" when its socket closes.
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        application = (MyApplication) this.getContext().getApplicationContext();
        root = View.inflate(getActivity(), R.layout.fragment_msg, null);
        initView();
        init();
        return root;
    }

    private void init() {
        // The retry button runs the whole init again, so it both rechecks the network and restores
        // the visibility of each layout.
        error_reflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });
        // With a network, the normal layout and the loading animation are shown before the request
        // goes out; without one, only the error layout is shown and no request is made.
        if (IsNetWork.isNetworkAvailable(getActivity())) {
            mesg_rl_nomal.setVisibility(View.VISIBLE);
            mesg_ll_error.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
            mesg_msg.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            gifView.setMovieResource(R.drawable.loading);
            initDates();
        } else {
            gifView.setVisibility(View.GONE);
            mesg_rl_nomal.setVisibility(View.GONE);
            mesg_ll_error.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl);
        // Sets the colours the pull-to-refresh spinner cycles through.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        gifView = (GifView) root.findViewById(R.id.gifview);
        lv = (ListView) root.findViewById(R.id.mesg_lv);
        mesg_msg = (TextView) root.findViewById(R.id.mesg_msg);
        mesg_ll_error = (LinearLayout) root.findViewById(R.id.mesg_ll_error);
        mesg_rl_nomal = (RelativeLayout) root.findViewById(R.id.mesg_rl_nomal);
        error_reflash = (Button) root.findViewById(R.id.error_reflash);
        mesg_msg.setVisibility(View.GONE);
        // A pull-to-refresh goes straight to initDates, skipping init's layout resets, so the
        // empty-state text set by code "112" stays shown until a later reply changes it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                if (mesgList != null) {
                    for (int i = 0; i < mesgList.size(); i++) {
                        mesgList.remove(i);
                    }
                }
                initDates();
            }
        });
    }

    private void initDates() {
        // Checked again because a refresh can happen long after init's check; when offline the
        // spinner is left as it is.
        if (IsNetWork.isNetworkAvailable(getActivity())) {
            getMsg();
        } else {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void getMsg() {
        // With no stored token and no connected socket, the request is deferred. The service is
        // stopped first if Qvalue.isServerWork says it is running, then started again. The
        // registered callback reruns getMsg once the application reports a connection.
        if (sp.getString("token", "").equals("")) {
            if (!application.getmConnection().isConnected()) {
                if (Qvalue.isServerWork) {
                    getActivity().stopService(new Intent(getActivity(), AiRenService.class));
                }
                getActivity().startService(new Intent(getActivity(), AiRenService.class));
                application.setCallBack(new MyApplication.CallBack() {
                    @Override
                    public void isContectedCallBack() {
                        getMsg();
                    }

                    @Override
                    public void disContectedCallBack() {

                    }
                });
                return;
            }
        }

        // If a token is stored, or the socket is already connected, the request uses the stored
        // token and id, which may be empty strings.
        String token = sp.getString("token", "");
        String id = sp.getString("id", "");
        // The queue is created lazily on the first request and reused for each refresh afterwards.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        // The path carries the token, a literal 1 and the user id as segments, in that order.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://www.app-server.example/api/v1.0/userNews/" + token + "/1/" + id,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The reply is passed to the handler as message what 0, so all code-based
                        // handling happens in handleMessage.
                        Message msg = handler.obtainMessage();
                        msg.obj = jsonObject;
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any network or HTTP failure stops the spinner and swaps the list area
                        // for the error layout with its retry button.
                        swipeRefreshLayout.setRefreshing(false);
                        gifView.setVisibility(View.GONE);
                        mesg_rl_nomal.setVisibility(View.GONE);
                        mesg_ll_error.setVisibility(View.VISIBLE);
                    }
                });
        queue.add(request);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies that arrive after the fragment is detached from its activity are dropped,
            // since the branches below need getActivity().
            if (getActivity() == null) return;
            switch (msg.what) {
                case 0:
                    JSONObject root = (JSONObject) msg.obj;
                    try {
                        String code = root.getString("code");
                        // Only codes "100", "101", "107" and "112" are acted on; any other code
                        // changes nothing on screen.
                        if (code.equals("100")) {
                            swipeRefreshLayout.setRefreshing(false);
                            // Each element's n_cptime becomes the message time and its n_text the
                            // content. For example, a data array of two objects gives a two-row
                            // adapter, and an empty array gives an empty list. A missing key
                            // throws a JSONException, which skips the adapter update and leaves
                            // the loading animation visible.
                            data = root.getJSONArray("data");
                            mesgList = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                com.ixnelio.user.entity.Mesg mesg = new com.ixnelio.user.entity.Mesg();
                                JSONObject json = data.getJSONObject(i);
                                String ontime = json.getString("n_cptime");
                                String message = json.getString("n_text");
                                mesg.setMtime(ontime);
                                mesg.setMcontent(message);
                                mesgList.add(mesg);
                            }
                            lv.setAdapter(new MesgBaseAdapter(getActivity(), mesgList));
                            gifView.setVisibility(View.GONE);
                        } else if (code.equals("101")) {
                            // Code "101" ends the whole process.
                            System.exit(0);
                        } else if (code.equals("107")) {
                            // token no longer valid: restart the socket service and retry once connected
                            sp.edit().remove("token").apply();
                            if (application.getmConnection() != null) {
                                if (Qvalue.isServerWork) {
                                    getActivity().stopService(new Intent(getActivity(), AiRenService.class));
                                }
                                getActivity().startService(new Intent(getActivity(), AiRenService.class));
                                application.setCallBack(new MyApplication.CallBack() {
                                    @Override
                                    public void isContectedCallBack() {
                                        getMsg();
                                    }

                                    @Override
                                    public void disContectedCallBack() {

                                    }
                                });
                            }

                        } else if (code.equals("112")) {
                            // Code "112" shows the no-messages text in place of the list.
                            Toast.makeText(getActivity(), "此用户无消息！", Toast.LENGTH_SHORT).show();
                            mesg_msg.setVisibility(View.VISIBLE);
                            mesg_ll_error.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                            lv.setVisibility(View.GONE);
                            gifView.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the fragment's references to the old view tree and the parsed array once its view
        // is gone.
        if (root != null) {
            root = null;
            data = null;
        }
        System.gc();
        System.runFinalization();
    }
}
