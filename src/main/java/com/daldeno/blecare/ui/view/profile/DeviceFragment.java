/*
 * Lists nearby devices so the user can pick one by id. It reads the user's device type and RFID,
 * shows the bound id, and for types 2 and 3 fills a list from BLE scan results delivered over
 * EventBus, with a search box that filters by id. Type 2 collects BLEScanDevice.ScanDetails
 * through DeviceAdapter, type 3 collects UidScanResult through UidDeviceAdapter, and type 1 hides
 * the list. Picking an id, tapping back, choosing a type and FinshEvent are forwarded to the
 * parent SettingsFragment, while a TypeEvent switches the type, resets the lists and restarts
 * scanning. Registration in onSetupFragment must stay paired with the unregister and stopScan in
 * onDestroy.
 */
package com.daldeno.blecare.ui.view.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.daldeno.blecare.App;
import com.daldeno.blecare.R;
import com.daldeno.blecare.ble.BLEScanDevice;
import com.daldeno.blecare.data.db.UserInfo;
import com.daldeno.blecare.data.event.FinshEvent;
import com.daldeno.blecare.newble.MyBLEHelper;
import com.daldeno.blecare.ui.view.main.SettingsFragment;
import com.daldeno.blecare.uidble.UidScanResult;
import com.daldeno.devbox.library.base.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment {

  /**
   * mList holds every device seen for type 2 and SList the subset matching the current query. The
   * adapter shows one or the other, and onScanResult uses the identity of the shown list to tell
   * whether filtering is active.
   */
  private List<BLEScanDevice.ScanDetails> mList, SList;

  /**
   * The same pairing for type 3: all scan results and the filtered subset.
   */
  private List<UidScanResult> mUidList, sUidList;

  private DeviceAdapter adapter;

  private UidDeviceAdapter uidDeviceAdapter;

  private LinearLayout mDevice;

  private TextView mDeviceID, mTypeName;

  private ImageView returnIMG;

  private SearchView mSearch;

  private RelativeLayout typeChioce;
  private SettingsFragment parentFragment;

  private ListView mListView;

  /**
   * Starts from UserInfo.DEVICE_TYPE and is replaced by TypeEvent. Type 0 shows a no-device label,
   * 1 hides the list, and 2 and 3 select which list and adapter are used.
   */
  private int type;

  /**
   * The user's own id. It is kept out of the scanned lists and turns the header text red when it
   * is scanned.
   */
  private String rfidId;

  @Override
  protected void onSetupFragment(View view, Bundle savedState) {
    // Registered before initView starts scanning, so results from that scan reach this fragment's
    // handlers.
    EventBus.getDefault().register(this);

    initView(view);
  }

  private void showView() {
    mDevice.setVisibility(View.VISIBLE);
    mSearch.setVisibility(View.VISIBLE);
    mListView.setVisibility(View.VISIBLE);
    // Called on every show, so the reappearing search box is not left focused.
    clearFocus();
  }

  private void hideView() {
    mDevice.setVisibility(View.GONE);
    mSearch.setVisibility(View.GONE);
    mListView.setVisibility(View.GONE);
  }

  /**
   * Appends matches to the filtered list without clearing it, so callers clear it first. Matching
   * is a case-sensitive substring test: query AB matches 01AB23 but not 01ab23.
   */
  private void onSearchUpdate(String newText) {
    switch (type) {
      case 2:
        for (int i = 0; i < mList.size(); i++) {
          if (mList.get(i).deviceid.contains(newText))
            SList.add(mList.get(i));
        }
        break;
      case 3:
        for (int i = 0; i < mUidList.size(); i++) {
          if (mUidList.get(i).getId().contains(newText))
            sUidList.add(mUidList.get(i));
        }
        break;
    }
  }

  private void initView(View view) {
    UserInfo userInfo = App.get().getUserInfo();

    type      = userInfo.DEVICE_TYPE;
    mListView = (ListView) view.findViewById(R.id.device_listView);
    mTypeName = (TextView) view.findViewById(R.id.device_type_name);

    parentFragment = (SettingsFragment) getParentFragment();

    rfidId    = App.get().getUserInfo().RFID;
    mDeviceID = (TextView) view.findViewById(R.id.device_id);
    mDeviceID.setText(rfidId);

    mDevice = (LinearLayout) view.findViewById(R.id.device_myID);
    mDevice.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty RFID means there is no own device, so the header click does nothing.
        if (rfidId.length() != 0)
          parentFragment.startInfo(rfidId);
      }
    });

    mSearch = (SearchView) view.findViewById(R.id.device_search);
    if (mSearch != null) {
      try {
        // make the search plate background transparent
        Field field = mSearch.getClass().getDeclaredField("mSearchPlate");
        field.setAccessible(true);
        View searchPlate = (View) field.get(mSearch);
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Expanded at once so the query field shows without tapping the search icon.
    mSearch.setIconified(false);
    mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        switch (type) {
          case 2:
            // An empty query restores the full list. Otherwise the filtered list is rebuilt from
            // all results, so each keystroke filters the full list again rather than narrowing the
            // previous result.
            if (newText.length() == 0) {
              adapter.setList(mList);
            }
            else {
              SList.clear();
              onSearchUpdate(newText);
              adapter.setList(SList);
            }
            break;
          case 3:
            if (newText.length() == 0) {
              uidDeviceAdapter.setList(mUidList);
            }
            else {
              sUidList.clear();
              onSearchUpdate(newText);
              uidDeviceAdapter.setList(sUidList);
            }
            break;
        }
        return false;
      }
    });

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes whichever list the adapter currently shows, so a tap on a filtered
        // row yields that row's id.
        switch (type) {
          case 2:
            parentFragment.startInfo(adapter.getList().get(position).deviceid);
            break;
          case 3:
            parentFragment.startInfo(uidDeviceAdapter.getList().get(position).getId());
            break;
        }
      }
    });

    returnIMG = (ImageView) view.findViewById(R.id.device_return);
    returnIMG.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        parentFragment.finishDevice();
      }
    });

    typeChioce = (RelativeLayout) view.findViewById(R.id.device_type);
    typeChioce.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        parentFragment.startType();
      }
    });

    // DEVICE_LIST is read by position: index 0 for type 1, 1 for type 2 and 2 for type 3. For type
    // 3 it must therefore hold at least three entries.
    switch (type) {
      case 0:
        mTypeName.setText("暂未选择设备");
        break;
      case 1:
        hideView();
        mTypeName.setText(userInfo.DEVICE_LIST.get(0).TYPE_NAME);
        break;
      case 2:
        mTypeName.setText(userInfo.DEVICE_LIST.get(1).TYPE_NAME);
        mList  = new ArrayList<>();
        SList  = new ArrayList<>();
        adapter = new DeviceAdapter(getActivity(), mList);
        mListView.setAdapter(adapter);
        break;
      case 3:
        mTypeName.setText(userInfo.DEVICE_LIST.get(2).TYPE_NAME);
        mUidList      = new ArrayList<>();
        sUidList      = new ArrayList<>();
        uidDeviceAdapter = new UidDeviceAdapter(getActivity(), mUidList);
        mListView.setAdapter(uidDeviceAdapter);
        break;
    }

    // Scanning starts for every type, including 0 and 1, which show no list; the handlers' type
    // checks ignore results for those types.
    App.get().getMyBLEHelper().scan();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onScanResult(BLEScanDevice event) {
    // adapter stays null until type 2 is set up, so BLEScanDevice events for any other type are
    // dropped.
    if (type == 2 && adapter != null) {
      if (event.devices == null) return;

      for (BLEScanDevice.ScanDetails device : event.devices) {
        // Duplicates are skipped through List.contains, which relies on ScanDetails equality. The
        // user's own id never enters the list and instead marks the header red.
        if (!mList.contains(device) && !device.deviceid.equals(rfidId)) {
          mList.add(device);
          // while a query filters the list, a matching new band shows at once
          if (adapter.getList() == SList && device.deviceid.contains(mSearch.getQuery())) SList.add(device);
        } else if (device.deviceid.equals(rfidId)) mDeviceID.setTextColor(Color.RED);
      }

      adapter.notifyDataSetChanged();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onScanResult(UidScanResult event) {
    if (type == 3 && uidDeviceAdapter != null) {
      // UidScanResult duplicates are detected by id through isContains, not by equals.
      if (!isContains(event, mUidList) && !event.getId().equals(rfidId)) {
        mUidList.add(event);
        if (uidDeviceAdapter.getList() == sUidList && event.getId().contains(mSearch.getQuery())) sUidList.add(event);
        uidDeviceAdapter.notifyDataSetChanged();
      } else if (event.getId().equals(rfidId))
        mDeviceID.setTextColor(Color.RED);
    }
  }

  /**
   * A linear search by id, so with n stored results each event costs up to n comparisons.
   */
  private boolean isContains(UidScanResult element, List<UidScanResult> array) {
    for (int i = 0; i < array.size(); i++) {
      if (element.getId().equals(array.get(i).getId()))
        return true;
    }
    return false;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFinsh(FinshEvent event) {
    parentFragment.finishDevice();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTypeChoice(TypeEvent event) {
    // Choosing the current type again does nothing, which keeps the lists and the running scan.
    if (event.getType() == type) return;

    MyBLEHelper myBLE = App.get().getMyBLEHelper();
    // Re-read so that the exclusion check and the header use the current UserInfo value.
    rfidId = App.get().getUserInfo().RFID;

    mTypeName.setText(event.getTypeName());
    type = event.getType();
    // Lists are emptied before switching, so results from the previous type cannot show; adapters
    // created earlier are reused with their cleared lists.
    clearArray();

    switch (type) {
      case 1:
        hideView();
        break;
      case 2:
        showView();
        mDeviceID.setText(App.get().getUserInfo().RFID);
        // Lists and adapter are built only the first time this type is chosen; later switches
        // reuse them.
        if (adapter == null) {
          mList  = new ArrayList<>();
          SList  = new ArrayList<>();
          adapter = new DeviceAdapter(getActivity(), mList);
        }
        mListView.setAdapter(adapter);
        break;
      case 3:
        showView();
        mDeviceID.setText(App.get().getUserInfo().RFID);
        if (uidDeviceAdapter == null) {
          mUidList      = new ArrayList<>();
          sUidList      = new ArrayList<>();
          uidDeviceAdapter = new UidDeviceAdapter(getActivity(), mUidList);
        }
        mListView.setAdapter(uidDeviceAdapter);
        break;
    }
    // The helper is given the new type and stored back on App before scanning again under that
    // type.
    myBLE.setType(type);
    App.get().setMyBLEHelper(myBLE);
    myBLE.scan();
  }

  private void clearArray() {
    // The null checks cover lists for types that were never set up.
    if (mList != null && mList.size() != 0) mList.clear();
    if (SList != null && SList.size() != 0) SList.clear();
    if (mUidList != null && mUidList.size() != 0) mUidList.clear();
    if (sUidList != null && sUidList.size() != 0) sUidList.clear();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the scan begun in initView or onTypeChoice before the fragment stops receiving events.
    App.get().getMyBLEHelper().stopScan();

    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Search focus is cleared each time the page resumes, as it is in showView.
    clearFocus();
  }

  private void clearFocus() {
    mSearch.setFocusable(true);
    mSearch.setFocusableInTouchMode(true);
    mSearch.clearFocus();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_device;
  }

  @Override
  public String getSimpleName() {
    return "DeviceFragment";
  }

}
