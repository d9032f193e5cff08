/*
 * Shows the signed-in user's orders in a pull-to-refresh list and lets the user cancel an order
 * after confirming in a dialog. onCreateView binds the views in initView, then init checks
 * connectivity and calls getIndent. getIndent either restarts AiRenService and retries from the
 * application callback when no token is stored, or sends a GET whose result handler turns into
 * list rows through initDate. A cancel goes from the adapter's CancleClickListener through the
 * dialog to getDeleteState, whose PUT response reaches mhandler, which removes the row at
 * mposition. Both paths read the token from the "config" preferences and share one lazily created
 * Volley queue.
 */
package com.ixnelio.user.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.ixnelio.user.adapter.IndentBaseAdapter;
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
 * 订单信息界面
 */

public class Indent extends Fragment {

    /**
     * Used to register the connection callback that re-runs a request, and to check
     * getmConnection() after a code 107 response.
     */
    private MyApplication application;
    private View root;
    private ListView indent_lv;
    private TextView tv_msg;
    /**
     * The "data" array from the last code 100 response; initDate rebuilds indent_list from it.
     */
    private JSONArray data;
    /**
     * Rows shown by the adapter; mhandler removes entries by mposition, so list indices must match
     * adapter positions.
     */
    private List<com.ixnelio.user.entity.Indent> indent_list;
    private IndentBaseAdapter indentBaseAdapter;
    /**
     * Created on first use by getIndent or getDeleteState and then reused by both.
     */
    private RequestQueue queue;
    private SharedPreferences sp;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GifView gifview;
    private RelativeLayout indent_ll_nomal;
    private LinearLayout indent_ll_error;
    private Button error_reflash;
    private LinearLayout ll;
    /**
     * dialog, o_cod, wor_phone and mposition are saved by cancleClick so that mhandler can dismiss
     * the dialog, drop the right row and retry the same cancel after a token refresh.
     */
    private AlertDialog dialog;
    private String o_cod;
    private String wor_phone;
    private int mposition;

    /**
     * Passed into every IndentBaseAdapter; the row view must carry an Integer position as its tag,
     * because (int) v.getTag() throws on null or on any other type.
     */
    private IndentBaseAdapter.CancleClickListener listener = new IndentBaseAdapter.CancleClickListener() {

        @Override
        public void cancleClick(View v, String w_phone, String cod) {
            wor_phone = w_phone;
            mposition = (int) v.getTag();
            o_cod = cod;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            dialog = builder.create();
            View root = View.inflate(getActivity(), R.layout.indent_delete_dialog, null);
            Button delete_no = (Button) root.findViewById(R.id.delete_no);
            Button delete_yes = (Button) root.findViewById(R.id.delete_yes);
            delete_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            delete_yes.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {
                    // When offline no request is sent and the dialog stays open.
                    if (!IsNetWork.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is not dismissed here; mhandler dismisses it on codes 100 and
                    // 108.
                    getDeleteState(o_cod, wor_phone);
                }
            });
            dialog.setView(root);
            dialog.show();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = View.inflate(getActivity(), R.layout.fragment_indent_info, null);
        application = (MyApplication) getContext().getApplicationContext();
        // The "config" preferences hold the "token" and "id" values that both requests read.
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // initView must run first, because init uses error_reflash and the two layouts it looks
        // up.
        initView();
        init();
        return root;
    }

    private void init() {
        // The retry button re-runs init, which replaces this same listener and checks the network
        // again.
        error_reflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                init();
            }
        });
        // Online, the list layout is shown and loading starts; offline, the spinner is hidden and
        // only the error layout with its retry button remains.
        if (IsNetWork.isNetworkAvailable(getActivity())) {
            indent_ll_error.setVisibility(View.GONE);
            indent_ll_nomal.setVisibility(View.VISIBLE);
            getIndent();
        } else {
            gifview.setVisibility(View.GONE);
            indent_ll_error.setVisibility(View.VISIBLE);
            indent_ll_nomal.setVisibility(View.GONE);
        }
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        gifview = (GifView) root.findViewById(R.id.gifview);
        // The spinner stays visible until handler receives either a response or an error.
        gifview.setVisibility(View.VISIBLE);
        gifview.setMovieResource(R.drawable.loading);
        indent_lv = (ListView) root.findViewById(R.id.indent_info_lv);
        tv_msg = (TextView) root.findViewById(R.id.indent_info_msg);
        indent_ll_nomal = (RelativeLayout) root.findViewById(R.id.indent_ll_nomal);
        indent_ll_error = (LinearLayout) root.findViewById(R.id.indent_ll_error);
        error_reflash = (Button) root.findViewById(R.id.error_reflash);
        ll = (LinearLayout) root.findViewById(R.id.ll);
    }


    /**
     * Converts each element of data into an order entity. A missing key makes getString throw; the
     * exception is logged and only that order is skipped, so three elements with the second
     * lacking "o_assess" give two rows.
     */
    private void initDate() {
        indent_list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject o = (JSONObject) data.get(i);
                com.ixnelio.user.entity.Indent in = new com.ixnelio.user.entity.Indent();
                String o_cod = o.getString("o_cod");
                String o_cptime = o.getString("o_cptime");
                String o_w_kind = o.getString("o_w_kind");
                String total = o.getString("total");
                String w_phone = o.getString("w_phone");
                String status = o.getString("status");
                String o_pleased = o.getString("o_pleased");
                String o_assess = o.getString("o_assess");
                in.setO_code(o_cod);
                in.setO_cp_time(o_cptime);
                in.setO_work(o_w_kind);
                in.setO_total(total);
                in.setO_w_phone(w_phone);
                in.setO_status(status);
                in.setO_pleased(o_pleased);
                in.setO_assess(o_assess);
                indent_list.add(in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Set again on each load. A pull clears the list and refetches, and the next code 100
        // response builds a fresh list and adapter.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                indent_list.clear();
                getIndent();
            }
        });
        // indent_list was created at the top of this method, so only the empty case applies; it
        // shows the message view in place of rows.
        if (indent_list == null || indent_list.size() == 0) {
            tv_msg.setVisibility(View.VISIBLE);
            gifview.setVisibility(View.GONE);
        } else {
            // A new adapter is bound to the new list on each load; mhandler later edits this list
            // and notifies this adapter.
            indentBaseAdapter = new IndentBaseAdapter(indent_list, getActivity(), listener);
            indent_lv.setAdapter(indentBaseAdapter);
            gifview.setVisibility(View.GONE);
            indent_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
            tv_msg.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the order list. Without a stored token it waits for the service connection callback
     * and calls itself again; with a token it sends the GET.
     */
    private void getIndent() {
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        // An empty or absent token means none is stored yet; AiRenService is stopped first when
        // Qvalue.isServerWork is set, then started, and the callback re-runs getIndent once the
        // application reports a connection.
        if (sp.getString("token", "").equals("")) {
            if (Qvalue.isServerWork) {
                getActivity().stopService(new Intent(getActivity(), AiRenService.class));
            }
            getActivity().startService(new Intent(getActivity(), AiRenService.class));
            application.setCallBack(new MyApplication.CallBack() {
                @Override
                public void isContectedCallBack() {
                    getIndent();
                }

                @Override
                public void disContectedCallBack() {

                }
            });

        } else {
            String token = sp.getString("token", "");
            // The token is appended as the last path segment of the request URL.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://www.appvendor.example/api/v1.0/back/" + token, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // Both outcomes go through handler, with what 0 for a response and 1
                            // for an error, so the views are changed in handleMessage.
                            Message msg = handler.obtainMessage();
                            msg.obj = jsonObject;
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
            queue.add(request);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the fragment is detached getActivity() returns null, so the message is dropped
            // before any view or context is used.
            if (getActivity() == null) return;
            switch (msg.what) {
                case 0:
                    JSONObject rot = (JSONObject) msg.obj;
                    try {
                        String code = rot.getString("code");
                        // Code 100 stops the refresh indicator and rebuilds the list from "data".
                        if (code.equals("100")) {
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            data = rot.getJSONArray("data");
                            initDate();
                        } else if (code.equals("109")) {
                            swipeRefreshLayout.setRefreshing(false);
                            tv_msg.setVisibility(View.VISIBLE);
                            gifview.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "此用户无订单信息", Toast.LENGTH_SHORT).show();
                        } else if (code.equals("107")) {
                            // Code 107 removes the token, so the next getIndent takes the
                            // service-restart path; the restart and retry callback happen only
                            // when getmConnection() is non-null.
                            sp.edit().remove("token").apply();
                            if (application.getmConnection() == null) {

                            } else {
                                if (Qvalue.isServerWork) {
                                    getActivity().stopService(new Intent(getActivity(), AiRenService.class));
                                }
                                getActivity().startService(new Intent(getActivity(), AiRenService.class));
                                application.setCallBack(new MyApplication.CallBack() {
                                    @Override
                                    public void isContectedCallBack() {
                                        getIndent();
                                    }

                                    @Override
                                    public void disContectedCallBack() {

                                    }
                                });
                            }
                        } else if (code.equals("101")) {
                            System.exit(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // A failed request shows the error layout, whose retry button runs init again.
                    swipeRefreshLayout.setRefreshing(false);
                    gifview.setVisibility(View.GONE);
                    indent_ll_error.setVisibility(View.VISIBLE);
                    indent_ll_nomal.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Sends the cancel request for one order, with the same stored-token check and retry as
     * getIndent.
     */
    private void getDeleteState(final String o_cod, final String w_phone) {


        if (sp.getString("token", "").equals("")) {
            if (Qvalue.isServerWork) {
                getActivity().stopService(new Intent(getActivity(), AiRenService.class));
            }
            getActivity().startService(new Intent(getActivity(), AiRenService.class));
            application.setCallBack(new MyApplication.CallBack() {
                @Override
                public void isContectedCallBack() {
                    getDeleteState(o_cod, w_phone);
                }

                @Override
                public void disContectedCallBack() {

                }
            });
            return;
        }
        // The body sets o_delstatus and n_status to "1" and o_u_id to the stored "id", or to an
        // empty string if none is stored.
        String id = sp.getString("id", "");
        JSONObject root = new JSONObject();
        try {
            root.put("o_delstatus", "1");
            root.put("n_status", "1");
            root.put("o_u_id", id);
            // A phone passed as the literal text "null" is sent as "0"; for example, an order
            // whose w_phone came from the server as "null" gives a body with w_phone "0".
            if (w_phone.equals("null")) {
                root.put("w_phone", "0");
            } else {
                root.put("w_phone", w_phone);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String token = sp.getString("token", "");
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        // The order code and the token form the last two path segments. A response goes through
        // mhandler, while an error only shows a toast and leaves the dialog open.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, "https://www.appvendor.example/api/v1.0/cancel/" + o_cod + "/" + token, root, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = mhandler.obtainMessage();
                msg.obj = jsonObject;
                mhandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);

    }

    /**
     * Acts on the cancel response; it expects dialog, mposition and indent_list to have been set
     * by cancleClick and initDate.
     */
    private Handler mhandler = new Handler() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            JSONObject json = (JSONObject) msg.obj;
            try {
                String code = json.getString("code");
                if ("100".equals(code)) {
                    dialog.dismiss();
                    // Removes the row at the position taken from the clicked view's tag, then
                    // refreshes the adapter.
                    indent_list.remove(mposition);
                    indentBaseAdapter.notifyDataSetChanged();
                } else if ("108".equals(code)) {
                    Toast.makeText(getActivity(), "无此订单", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } else if ("101".equals(code)) {
                    System.exit(0);
                } else if ("107".equals(code)) {
                    sp.edit().remove("token").apply();
                    if (application.getmConnection() == null) {

                    } else {
                        if (Qvalue.isServerWork) {
                            getActivity().stopService(new Intent(getActivity(), AiRenService.class));
                        }
                        getActivity().startService(new Intent(getActivity(), AiRenService.class));
                        application.setCallBack(new MyApplication.CallBack() {
                            @Override
                            public void isContectedCallBack() {
                                getDeleteState(o_cod, wor_phone);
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
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view, adapter and response data, then requests garbage collection and
        // finalization.
        if (root != null) {
            root = null;
            indentBaseAdapter = null;
            data = null;
        }
        System.gc();
        System.runFinalization();
    }
}
