/*
 * Fixed-size list pre-filled with count nulls, so setChild can place items at any index below
 * count in any order; indexes outside that range throw.
 */
package com.daldeno.blecare.ui.newView;

import java.util.ArrayList;

public class MenuArrayList<T> {
    private ArrayList<T> mArrayList;

    public MenuArrayList(int count) {
        mArrayList = new ArrayList<>();

        for (int i = 0;i < count; i++) {
            mArrayList.add(i, null);
        }
    }

    public void setChild(int index, T t) {
        mArrayList.set(index, t);
    }

    public T getChild(int index) {
        return mArrayList.get(index);
    }
}
