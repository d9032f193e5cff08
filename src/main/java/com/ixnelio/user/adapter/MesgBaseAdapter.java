/*
 * Shows each Mesg as a list row with its time and content text. A new row is inflated and has its
 * two views stored in the tag, and a recycled row gets them back from that tag.
 */
package com.ixnelio.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnelio.user.R;
import com.ixnelio.user.entity.Mesg;

import java.util.List;

public class MesgBaseAdapter extends BaseAdapter {
    private List<Mesg> arr;
    private Context context;

    public MesgBaseAdapter(Context context, List<Mesg> arr) {
        this.context = context;
        this.arr = arr;
    }

    @Override
    public int getCount() {
        return arr.size();
    }

    @Override
    public Object getItem(int position) {
        return arr.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Mesg root = arr.get(position);

        String m_ontime = root.getMtime();
        String m_context = root.getMcontent();

        // A holder is made on every call, but it is kept only when a new row is inflated; a
        // recycled row uses the one already in its tag.
        MyHolder holder = new MyHolder();
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.mesg_item, null);
            convertView.setTag(holder);
            holder.time = (TextView) convertView
                    .findViewById(R.id.mesg_item_ontime);
            holder.context = (TextView) convertView
                    .findViewById(R.id.mesg_item_context);
        }

        // Read back from the tag in both cases, so one path fills the new and the recycled row
        // alike.
        MyHolder holder1 = (MyHolder) convertView.getTag();

        holder1.time.setText(m_ontime);
        holder1.context.setText(m_context);

        return convertView;
    }

    class MyHolder {

        TextView time;
        TextView context;
    }
}
