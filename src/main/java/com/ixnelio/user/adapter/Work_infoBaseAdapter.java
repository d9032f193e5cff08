/*
 * Lists service items from a JSONArray whose elements hold "item", "unit" and "price" strings.
 * getView copies the three values into instance fields, reuses or creates a tagged holder, and
 * writes a numbered service line and a price-per-unit line into it.
 */
package com.ixnelio.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnelio.user.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Work_infoBaseAdapter extends BaseAdapter {
    private JSONArray info;
    private Context context;
    private String item, unit, price;

    public Work_infoBaseAdapter(JSONArray info, Context context) {
        this.info = info;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null array is treated as empty, so the list shows no rows.
        return info != null ? info.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position makes JSONArray.get throw JSONException, which is logged, and
        // getItem then returns null.
        try {
            return info.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject root;
        try {
            // Throws ClassCastException if the element is not a JSONObject; a missing key throws
            // JSONException, which is caught and logged.
            root = (JSONObject) info.get(position);
            item = root.getString("item");
            unit = root.getString("unit");
            price = root.getString("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyHolder holder = null;
        if (convertView == null) {
            holder = new MyHolder();
            convertView = View.inflate(context, R.layout.work_info_item, null);
            convertView.setTag(holder);
            holder.service = (TextView) convertView
                    .findViewById(R.id.work_info_item_service);
            holder.price = (TextView) convertView
                    .findViewById(R.id.work_info_item_price);
        }
        // For example, position 2 with item "tiling", price "40" and unit "m²" shows "3.tiling"
        // and "40元/m²".
        holder = (MyHolder) convertView.getTag();
        holder.service.setText((position + 1) + "." + item);
        holder.price.setText(price + "元/" + unit);
        return convertView;
    }

    class MyHolder {
        TextView service;
        TextView price;
    }
}
