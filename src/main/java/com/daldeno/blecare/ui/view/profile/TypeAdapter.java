/*
 * Shows each DeviceInfo of the given list as a list_type_item row with its TYPE_NAME; the list is
 * held, not copied, so the caller's later changes to it show once the list is redrawn.
 */
package com.daldeno.blecare.ui.view.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldeno.blecare.R;
import com.daldeno.blecare.data.db.DeviceInfo;

import java.util.List;

/**
 * The device types of the user, one row with the type name each.
 */
public class TypeAdapter extends BaseAdapter {
    private Context mContext;
    private List<DeviceInfo> mList;

    public TypeAdapter(Context context, List<DeviceInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DeviceInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only the name is set, so every row must get it
        // again here.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_type_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.type_item_name);
        name.setText(getItem(position).TYPE_NAME);
        return convertView;
    }
}
