/*
 * Backs a list of scanned ScanDetails with DeviceItem rows. Each new row view gets its own
 * DeviceItem, kept in the view's tag and rebound with handleData whenever the list recycles the
 * view. setList swaps in the given list itself, not a copy, and then redraws.
 */
package com.daldeno.blecare.ui.view.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.daldeno.blecare.ble.BLEScanDevice;
import com.daldeno.blecare.ui.adapter.DeviceItem;

import java.util.List;

/**
 * Scanned WeChat-protocol bands, one DeviceItem row each. A tap on a row, or on its connect
 * button, goes to the list's item click listener.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context mContext;
    private List<BLEScanDevice.ScanDetails> mList;

    public DeviceAdapter(Context context, List<BLEScanDevice.ScanDetails> list) {
        mContext = context;
        mList = list;
    }

    public List<BLEScanDevice.ScanDetails> getList() {
        return mList;
    }

    public void setList(List<BLEScanDevice.ScanDetails> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public BLEScanDevice.ScanDetails getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        DeviceItem item;
        if (convertView == null) {
            // The connect button does what a tap on its row does.
            item = new DeviceItem(new DeviceItem.ManageDeviceHandler() {
                @Override
                public void onConnectDevice(BLEScanDevice.ScanDetails object) {
                    // Finds the row by object rather than by the position captured at creation,
                    // since a recycled view shows other positions later; indexOf gives -1 if the
                    // device is no longer in the list. The parent is cast to AdapterView, so this
                    // adapter must be attached to one.
                    int index = mList.indexOf(object);
                    ((AdapterView<?>) parent).performItemClick(null, index, index);
                }

                @Override
                public void onStartScanDevice() {

                }
            });
            convertView = LayoutInflater.from(mContext).inflate(item.getLayoutResId(), parent, false);
            item.bindViews(convertView);
            item.setViews();
            // The tag lets recycled views reuse their bound DeviceItem without inflating again.
            convertView.setTag(item);
        } else {
            item = (DeviceItem) convertView.getTag();
        }
        item.handleData(getItem(position), position);
        return convertView;
    }
}
