/*
 * Receives the index that a SelectRadioGroup has just selected.
 */
package com.daldeno.blecare.ui.newView;

public interface SelectGroupCallBack {
    void onSelect(int index);
}
