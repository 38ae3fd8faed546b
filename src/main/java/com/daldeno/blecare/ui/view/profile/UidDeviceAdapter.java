package com.daldeno.blecare.ui.view.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldeno.blecare.R;
import com.daldeno.blecare.uidble.UidScanResult;

import java.util.List;

/**
 * Scanned UID bands, one row with the band id each. A tap on a row is handled by the list's
 * item click listener.
 */
public class UidDeviceAdapter extends BaseAdapter {
    private Context mContext;
    private List<UidScanResult> mList;

    public UidDeviceAdapter(Context context, List<UidScanResult> list) {
        mContext = context;
        mList = list;
    }

    public List<UidScanResult> getList() {
        return mList;
    }

    public void setList(List<UidScanResult> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public UidScanResult getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_device_item, parent, false);
            // The row is a plain entry; the list's item click opens the band.
            convertView.findViewById(R.id.device_item_connect).setVisibility(View.GONE);
        }
        TextView name = (TextView) convertView.findViewById(R.id.device_item_name);
        name.setText("手环ID: " + getItem(position).getId());
        return convertView;
    }
}
