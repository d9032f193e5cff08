/*
 * Lists priced items from the shared JSON array Conts.gs_info and keeps a running total of what
 * the user selects. onCreate turns each array entry into an unchecked Gs with quantity "0" in
 * gslist, and GsBaseAdapter renders that list. Tapping an unchecked row opens a quantity dialog
 * whose confirm adds price times quantity to money. Tapping a checked row subtracts the quantity
 * shown in that row and unchecks it. money is the single running total, and each change redraws
 * tv_money from it.
 */
package com.ixnelio.user.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelio.user.R;
import com.ixnelio.user.application.MyApplication;
import com.ixnelio.user.entity.Gs;
import com.ixnelio.user.utils.Conts;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsActivity extends AppCompatActivity {
    private ListView gs_lv;
    /**
     * Scratch reference reused for each entry built in onCreate.
     */
    private Gs gs;
    private List<Gs> gslist = new ArrayList<Gs>();
    /**
     * Points at the input of whichever quantity dialog was opened last.
     */
    private EditText num_ed;

    //总价
    private double money;
    /**
     * BigDecimal copy of money, used only for formatting.
     */
    private BigDecimal total;
    private TextView tv_money;
    private JSONArray arr;
    private View gs_back;

    private MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (MyApplication) getApplicationContext();
        application.addActivity(this);
        setContentView(R.layout.activity_gs);
        arr = Conts.gs_info;
        // An entry missing item, price or unit is skipped after its JSONException is printed; a
        // null array leaves the list empty.
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    String item = jsonObject.getString("item");
                    String price = jsonObject.getString("price");
                    String unit = jsonObject.getString("unit");
                    gs = new Gs();
                    gs.setIscheck(false);
                    gs.setItem(item);
                    gs.setPrice(price);
                    gs.setUnit(unit);
                    gs.setNum("0");
                    gslist.add(gs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (arr == null) {
        }
        // Views are looked up before initDate and initListener, which both use gs_lv.
        initView();
        initDate();
        initListener();
    }

    private void initView() {
        gs_lv = (ListView) findViewById(R.id.gs_lv);
        tv_money = (TextView) findViewById(R.id.gs_money);
        gs_back = findViewById(R.id.gs_back);
    }

    private void initListener() {
        // The back button and the back key both open Work_info and finish this screen, so the
        // selections and the total are not kept.
        gs_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GsActivity.this, Work_info.class));
                finish();
            }
        });
        gs_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, final long id) {
                // Item data comes from gslist, but the checkbox and quantity are read from the
                // tapped row view.
                final Gs gs_item = gslist.get(position);
                final String price = gs_item.getPrice();
                final CheckBox cb = (CheckBox) view.findViewById(R.id.gs_item_cb);
                final TextView num = (TextView) view.findViewById(R.id.gs_item_num);
                View dialogview = View.inflate(GsActivity.this, R.layout.gs_dialog, null);
                // The dialog does not block, so the later isChecked test still sees the old state;
                // each tap therefore runs only one of the two branches.
                if (!cb.isChecked()) {//若选中状态,点击后不弹出对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(GsActivity.this);
                    final AlertDialog dialog = builder.create();
                    dialog.setView(dialogview);
                    num_ed = (EditText) dialogview.findViewById(R.id.dialog_num);
                    TextView danwei = (TextView) dialogview.findViewById(R.id.dialog_danwei);
                    danwei.setText(gs_item.getUnit());
                    Button qr = (Button) dialogview.findViewById(R.id.dialog_qr);
                    Button qx = (Button) dialogview.findViewById(R.id.dialog_qx);
                    qr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = num_ed.getText().toString();
                            // Normalises the typed quantity before parsing: empty or "." becomes
                            // "0", ".5" becomes "0.5", and "3." becomes "3.0".
                            if (s == null || "".equals(s)) {
                                s = "0";
                            } else if (s.startsWith(".") && s.endsWith(".")) {
                                s = "0";
                            } else if (s.startsWith(".") && !s.endsWith(".")) {
                                s = "0" + s;
                            } else if (!s.startsWith(".") && s.endsWith(".")) {
                                s = s + 0;
                            }
                            // The normalised text is stored on the item and shown in the row, so a
                            // later uncheck subtracts the same value.
                            gs_item.setNum(s);
                            if (s.isEmpty()) {
                                s = "0";
                            }
                            double n = Double.parseDouble(s);
                            //单价
                            double p = Double.parseDouble(price);
                            gs_item.setIscheck(true);
                            num.setText(s);
                            // Example: price "12.5" and quantity "2" add 25 to money. A total of
                            // 1234.5 is shown as 总价：1,234.50元.
                            money += p * n;
                            total = new BigDecimal(money);
                            DecimalFormat df = new DecimalFormat("#,##0.00");
                            tv_money.setText("总价：" + df.format(total) + "元");
                            cb.setChecked(gs_item.ischeck());
                            dialog.dismiss();
                        }
                    });
                    qx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // Uncheck path: reads the quantity back from the row text, subtracts quantity
                // times price from money and resets the row to 0. With money at 25, quantity 2 and
                // price 12.5, money returns to 0.
                if (cb.isChecked()) {
                    gs_item.setIscheck(false);
                    String jian = num.getText().toString();
                    gs_item.setNum(jian);
                    if (jian.isEmpty()) {
                        jian = "";
                    }
                    double i = Double.parseDouble(jian);
                    double p = Double.parseDouble(price);
                    cb.setChecked(gs_item.ischeck());
                    money -= i * p;
                    total = new BigDecimal(money);
                    DecimalFormat df = new DecimalFormat("#,##0.00");
                    tv_money.setText("总价：" + df.format(total) + "元");
                    //						设置回来显示零
                    num.setText("0");
                }
            }
        });
    }

    private void initDate() {
        gs_lv.setAdapter(new GsBaseAdapter());
    }

    /**
     * Adapter over gslist whose item id is the position; rows are recycled, with their views kept
     * in a MyHolder tag.
     */
    class GsBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gslist.size();
        }

        @Override
        public Object getItem(int position) {
            return gslist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Gs gs_item = gslist.get(position);
            MyHolder holder;
            // New rows inflate gs_lv_item and cache its views in the tag; recycled rows reuse that
            // holder.
            if (convertView == null) {
                holder = new MyHolder();
                View view = View.inflate(GsActivity.this, R.layout.gs_lv_item, null);
                convertView = view;
                convertView.setTag(holder);
                holder.cb = (CheckBox) view.findViewById(R.id.gs_item_cb);
                holder.price = (TextView) view.findViewById(R.id.gs_item_price);
                holder.num = (TextView) view.findViewById(R.id.gs_item_num);
                holder.unit = (TextView) view.findViewById(R.id.gs_item_unit);
                holder.yw = (TextView) view.findViewById(R.id.gs_item_yw);
            } else {
                holder = (MyHolder) convertView.getTag();
            }
            holder.yw.setText(gs_item.getItem());
            holder.price.setText(gs_item.getPrice() + "元/" + gs_item.getUnit());
            holder.cb.setChecked(gs_item.ischeck());
            holder.unit.setText(gs_item.getUnit());
            holder.num.setText(gs_item.getNum());
            // Unchecked items show 0 and have their stored quantity cleared to an empty string.
            // Checked items show the quantity set in the dialog.
            if (!gs_item.ischeck()) {
                gs_item.setNum("");
                holder.num.setText("0");
            } else if (gs_item.ischeck()) {

                holder.num.setText(gs_item.getNum());
            }
            return convertView;
        }

        class MyHolder {
            CheckBox cb;
            TextView price;
            //			商品单位
            TextView unit;
            TextView num;
            TextView yw;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //实现手机返回键跳到上一个界面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(GsActivity.this, Work_info.class));
            finish();
        }
        // Returns false for every key, including back after it has opened Work_info and finished
        // this activity.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the runtime to collect garbage and run finalizers; nothing is guaranteed to be
        // freed at once.
        System.gc();
        System.runFinalization();
    }
}
