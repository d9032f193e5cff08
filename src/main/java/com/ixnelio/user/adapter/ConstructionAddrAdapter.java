/*
 * Feeds a list of strings into a list view, one single-line text row per entry, and uses each
 * row's position as its id.
 */
package com.ixnelio.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 省市区选择对话框的adapter
 */
public class ConstructionAddrAdapter extends BaseAdapter {
    private Context context;
    private List<String> arr;

    /**
     * The list is kept by reference, so changes to it appear once the list view is told to
     * refresh.
     */
    public ConstructionAddrAdapter(Context context, List<String> arr) {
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
        // A recycled row is reused and only a missing one is inflated; simple_list_item_1 has a
        // TextView as its root, which is why the row can be cast to TextView when its text is set.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(arr.get(position));
        return convertView;
    }
}
