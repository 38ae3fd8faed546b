/*
 * Shows a fragment with one list of text menu entries that a subclass supplies. onSetupFragment
 * fills the list from setMenuItem through an ArrayAdapter and passes each tap to onMenuItemClick
 * with the tapped row view and its position.
 */
package com.daldeno.blecare.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.daldeno.blecare.R;
import com.daldeno.devbox.library.base.BaseFragment;

public abstract class BaseMenuFragment extends BaseFragment {
    public static final String TAG = "BaseMenuFragment";

    private ListView mListView;

    @Override
    protected int getLayoutId() {
        return R.layout.basement_fragmenu;
    }

    @Override
    protected void onSetupFragment(View rootView, Bundle savedInstanceState) {
        mListView = $(rootView, R.id.basemenu_fragment_lv);

        // ArrayAdapter writes each string into the view with id base_menu_item inside the row
        // layout, so any layout returned by getItemLayoutId must contain that id. setMenuItem is
        // read once per setup, and its order gives the positions later passed to onMenuItemClick.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), getItemLayoutId(),
            R.id.base_menu_item, setMenuItem());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            onMenuItemClick(view, position);
        });
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    protected int getItemLayoutId() {
        return R.layout.fragment_menu_base;
    }

    protected abstract String[] setMenuItem();

    protected abstract void onMenuItemClick(View clickView, int position);
}
