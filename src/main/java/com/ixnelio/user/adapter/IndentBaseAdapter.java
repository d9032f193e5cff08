/*
 * Builds each row of the order list from a list of Indent entries. getView reuses the MyHolder
 * tagged on a recycled row, fills in the order code, time, worker phone, total and trade, then
 * picks a status image and decides which of the detail, cancel, evaluate and pay buttons show.
 * That choice depends on both the status text and the total, because totals above 1000 use their
 * own stages and "_p" images. The detail, evaluate and pay buttons check the network first, then
 * start Orderdetail, Evaluate or Pay_All with the order code under "item" and finish the host,
 * while cancel goes to the CancleClickListener.
 */
package com.ixnelio.user.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelio.user.R;
import com.ixnelio.user.activity.Evaluate;
import com.ixnelio.user.activity.IndexActivity;
import com.ixnelio.user.activity.Orderdetail;
import com.ixnelio.user.activity.Pay_All;
import com.ixnelio.user.entity.Indent;
import com.ixnelio.user.utils.IsNetWork;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 订单页的订单列表的adapter
 */
public class IndentBaseAdapter extends BaseAdapter {

    /**
     * Host screen, used to inflate rows, check the network and start the next activity.
     */
    private Activity activity;
    private List<Indent> info;
    /**
     * Receives each cancel press together with the row's worker phone and order code.
     */
    private CancleClickListener listener;
    /**
     * The same object as activity, cast once; used to load status images, show toasts and finish
     * the screen.
     */
    private IndexActivity indexActivity;

    public IndentBaseAdapter(List<Indent> info, Activity activity, CancleClickListener listener) {
        this.info = info;
        this.activity = activity;
        this.listener = listener;
        // Throws ClassCastException at construction if the given activity is not an IndexActivity.
        indexActivity = (IndexActivity) activity;
    }

    /**
     * Callback for the cancel button; w_phone arrives as "0" when the order's phone field holds
     * the text "null".
     */
    public interface CancleClickListener {
        void cancleClick(View v, String w_phone, String o_code);
    }

    @Override
    public int getCount() {
        return info.size();
    }

    @Override
    public Object getItem(int position) {
        return info.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay attached to an order if the list
        // changes.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 获取数据
        Indent in = info.get(position);

        MyHolder holder = null;
        boolean recycleFlag = false;
        Bitmap pic = null;
        // A new row is inflated and its ten views are looked up once; the holder stored in the tag
        // lets recycled rows skip findViewById.
        if (convertView == null) {
            holder = new MyHolder();
            convertView = View.inflate(activity, R.layout.indent_info_item,
                    null);
            convertView.setTag(holder);
            holder.code = (TextView) convertView
                    .findViewById(R.id.indent_info_item_cod);
            holder.work = (TextView) convertView
                    .findViewById(R.id.indent_info_item_work);
            holder.money = (TextView) convertView
                    .findViewById(R.id.indent_info_item_money);
            holder.w_phone = (TextView) convertView
                    .findViewById(R.id.indent_info_item_w_phone);
            holder.ontime = (TextView) convertView
                    .findViewById(R.id.indent_info_item_ontime);
            holder.state = (ImageView) convertView
                    .findViewById(R.id.indent_info_item_state);
            holder.detail = (Button) convertView
                    .findViewById(R.id.indent_info_item_detail);
            holder.cancle = (Button) convertView
                    .findViewById(R.id.indent_info_item_cancle);
            holder.evaluate = (Button) convertView
                    .findViewById(R.id.indent_info_item_evaluate);
            holder.pay = (Button) convertView
                    .findViewById(R.id.indent_info_item_pay);
            // 判断bitmap
            if (recycleFlag && !pic.isRecycled()) {
                pic.recycle();
            }
            // A freshly inflated row starts with no state image until a status branch below sets
            // one.
            holder.state.setImageBitmap(null);
        } else {
            // A recycled row keeps the visibilities and image of the order it showed before, and
            // only the branches that match below overwrite them.
            holder = (MyHolder) convertView.getTag();
        }

        // 订单号
        final String o_cod = in.getO_code();
        // 客订时间
        String o_cptime = in.getO_cp_time();
        // 工种
        String o_w_kind = in.getO_work();
        // 总金额
        String total = in.getO_total();
        // 工人手机
        final String w_phone = in.getO_w_phone();
        // 订单状态
        String status = in.getO_status();
        // 客订评语
        final String o_pleased = in.getO_pleased();
        // 工友评价
        final String o_assess = in.getO_assess();
        holder.code.setText("订单：" + o_cod);
        holder.ontime.setText(o_cptime);
        // The phone line is shown only when the string contains the digit '1', so a value such as
        // "null" hides it.
        if (w_phone.contains("1")) {
            holder.w_phone.setVisibility(View.VISIBLE);
            holder.w_phone.setText("工人电话：" + w_phone);
        } else {
            holder.w_phone.setVisibility(View.GONE);
        }
        // Thousands separators are removed before parsing, so "1,250.00" becomes 1250.0 and takes
        // the over-1000 branch; text that is not a number throws NumberFormatException.
        double t = Double
                .parseDouble(total.replace(",", ""));
        // These two early statuses are handled whatever the total is; "已抢单" also forces the phone
        // line visible, even if the check above hid it.
        switch (status) {
            case "抢单中":
                pic = getPic(indexActivity, R.drawable.qiangdanzhong);
                holder.state.setImageBitmap(pic);
                holder.pay.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.evaluate.setVisibility(View.GONE);
                holder.cancle.setVisibility(View.VISIBLE);
                break;
            case "已抢单":
                pic = getPic(indexActivity, R.drawable.yiqiangdan);
                holder.state.setImageBitmap(pic);
                holder.pay.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.evaluate.setVisibility(View.GONE);
                holder.cancle.setVisibility(View.VISIBLE);
                holder.w_phone.setVisibility(View.VISIBLE);
                break;
        }
        // Totals in (0, 1000], for example 800, show "总价：800.0元" because a double prints with
        // ".0"; in this range pay appears only at 施工结束, and a total of exactly 1000 lands here.
        if (t <= 1000 && t > 0) {
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText("总价：" + t + "元");
            switch (status) {
                case "工人确认":
                    pic = getPic(indexActivity, R.drawable.gongrenqueren);
                    holder.state.setImageBitmap(pic);
                    holder.pay.setVisibility(View.GONE);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.cancle.setVisibility(View.VISIBLE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
                case "施工开始":
                    pic = getPic(indexActivity, R.drawable.shigongkaishi);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.pay.setVisibility(View.GONE);
                    break;
                case "施工中":
                    pic = getPic(indexActivity, R.drawable.shigongzhong);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.pay.setVisibility(View.GONE);
                    break;
                case "施工结束":
                    pic = getPic(indexActivity, R.drawable.shigongjieshu);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.evaluate.setVisibility(View.VISIBLE);
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.pay.setVisibility(View.VISIBLE);
                    break;
                case "支付全款":
                    pic = getPic(indexActivity, R.drawable.zhifuquankuan);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.GONE);
                    holder.evaluate.setVisibility(View.VISIBLE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
            }
        } else if (t > 1000) {
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText("总价：" + t + "元");
            switch (status) {
                case "工人确认":
                    pic = getPic(indexActivity, R.drawable.gongrenqueren_p);
                    holder.state.setImageBitmap(pic);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.cancle.setVisibility(View.VISIBLE);
                    holder.pay.setVisibility(View.VISIBLE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
                case "首期付款":
                    pic = getPic(indexActivity, R.drawable.shouqifukuan_p);
                    holder.state.setImageBitmap(pic);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
                case "施工开始":
                    pic = getPic(indexActivity, R.drawable.shigongkaishi_p);
                    holder.state.setImageBitmap(pic);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
                case "施工中":
                    pic = getPic(indexActivity, R.drawable.shigongzhong_p);
                    holder.state.setImageBitmap(pic);
                    holder.evaluate.setVisibility(View.GONE);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    break;
                case "施工结束":
                    pic = getPic(indexActivity, R.drawable.shigongjieshu_p);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.VISIBLE);
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.evaluate.setVisibility(View.VISIBLE);
                    break;
                case "末期付款":
                    pic = getPic(indexActivity, R.drawable.moqifukuan_p);
                    holder.state.setImageBitmap(pic);
                    holder.cancle.setVisibility(View.GONE);
                    holder.pay.setVisibility(View.GONE);
                    holder.detail.setVisibility(View.VISIBLE);
                    holder.evaluate.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            holder.money.setVisibility(View.GONE);
        }

        // 工种
        // Maps the one-letter work codes to trade names; an unknown code leaves the recycled row's
        // text unchanged.
        switch (o_w_kind) {
            case "a":
                holder.work.setText("工种：水电工");
                break;
            case "b":
                holder.work.setText("工种：木工");
                break;
            case "c":
                holder.work.setText("工种：瓦工");
                break;
            case "d":
                holder.work.setText("工种：油漆工");
                break;
            case "e":
                holder.work.setText("工种：安装工");
                break;
            case "f":
                holder.work.setText("工种：维修工");
                break;
            case "g":
                holder.work.setText("工种：工长");
                break;
            case "h":
                holder.work.setText("工种：拆除工");
                break;
        }

        // 按钮事件
        holder.detail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击“详情”,跳转到详情页面
                if (IsNetWork.isNetworkAvailable(activity)) {
                    Intent i = new Intent();
                    i.putExtra("item", o_cod);
                    i.setClass(activity, Orderdetail.class);
                    activity.startActivity(i);
                    // After opening the detail page the index screen is finished, so going back
                    // does not return to it.
                    indexActivity.finish();
                } else {
                    Toast.makeText(indexActivity, "网络不可用",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The row position is stored on the cancel button, which reaches the listener as v.
        holder.cancle.setTag(position);
        holder.cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击“取消”,执行接口
                if (IsNetWork.isNetworkAvailable(activity)) {
                    // The literal text "null" is replaced by "0" before it is passed on.
                    if (w_phone.equals("null")) {
                        listener.cancleClick(v, "0", o_cod);
                    } else {
                        listener.cancleClick(v, w_phone, o_cod);
                    }
                } else {
                    Toast.makeText(indexActivity, "网络不可用",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder.evaluate.setOnClickListener(new OnClickListener() {// 评价
            @Override
            public void onClick(View v) {
                // 点击“评价”,跳转到评价页面
                if (IsNetWork.isNetworkAvailable(activity)) {
                    // The evaluate page gets the order code plus both existing review texts under
                    // "please" and "assess".
                    Intent i = new Intent();
                    i.putExtra("item", o_cod);
                    i.putExtra("please", o_pleased);
                    i.putExtra("assess", o_assess);
                    i.setClass(activity, Evaluate.class);
                    activity.startActivity(i);
                    indexActivity.finish();
                } else {
                    Toast.makeText(indexActivity, "网络不可用",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        holder.pay.setOnClickListener(new OnClickListener() {// 支付
            @Override
            public void onClick(View v) {
                // 点击“支付”,跳转到结算页面
                if (IsNetWork.isNetworkAvailable(activity)) {
                    Intent i = new Intent();
                    i.putExtra("item", o_cod);
                    i.setClass(activity, Pay_All.class);
                    activity.startActivity(i);
                    // activity and indexActivity are the same object, so this finishes the index
                    // screen just as the other buttons do.
                    activity.finish();
                } else {
                    Toast.makeText(indexActivity, "网络不可用",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's views so that a recycled row can be filled without searching its layout
     * again.
     */
    class MyHolder {

        TextView code;
        TextView work;
        TextView money;
        TextView w_phone;
        TextView ontime;
        ImageView state;
        Button detail;
        Button cancle;
        Button evaluate;
        Button pay;
    }

    /**
     * Decodes a drawable from its raw resource in RGB_565, which takes 2 bytes per pixel instead
     * of 4 for ARGB_8888. Every call makes a new Bitmap, and the result is null if the stream
     * cannot be decoded. A failure to close the stream is only logged.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Passes straight through to readBitMap; getView calls it once for each status it draws.
     */
    private Bitmap getPic(Context context, int id) {
        return readBitMap(context, id);
    }
}
