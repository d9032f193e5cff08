/*
 * Binds a JSONArray of priced line items to RecyclerView rows. Each row shows a 1-based index, the
 * item content, the unit price per unit and the quantity with its unit, all read as strings from
 * keys beginning with "l_".
 */
package com.ixnelio.user.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnelio.user.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RvAdapter extends RecyclerView.Adapter<RvAdapter.MyHolder> {
    private Context context;
    private JSONArray data;

    public RvAdapter(Context context,JSONArray data) {
        this.context=context;
        this.data=data;
    }
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=View.inflate(context, R.layout.orderdetail_rv_item,null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        // A missing key throws JSONException, which is only logged; the fields set before it keep
        // their new text and the rest keep whatever they showed before.
        try {
            JSONObject jsonObject=data.getJSONObject(position);
            String l_units = jsonObject.getString("l_units");
            // Row numbers start at 1, so position 0 shows "1".
            holder.code.setText((position + 1) + "");
            holder.yw.setText(jsonObject.getString("l_content"));
            // For example, l_unit "30" and l_units "m²" give "30元/m²", and l_number "12" then
            // shows "12m²".
            holder.price.setText(jsonObject.getString("l_unit") + "元" + "/" + l_units);
            holder.num.setText(jsonObject.getString("l_number") + l_units);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    class MyHolder extends RecyclerView.ViewHolder{
        TextView code;
        TextView yw;
        TextView price;
        TextView num;
        public MyHolder(View itemView) {
            super(itemView);
            code=(TextView)itemView.findViewById(R.id.ry_code);
            yw=(TextView)itemView.findViewById(R.id.ry_yw);
            price=(TextView)itemView.findViewById(R.id.ry_price);
            num=(TextView)itemView.findViewById(R.id.ry_num);
        }
    }
}
