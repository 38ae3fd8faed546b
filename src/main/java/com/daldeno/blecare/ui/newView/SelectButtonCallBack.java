/*
 * Receives the index of a SelectButton that was tapped while unchecked.
 */
package com.daldeno.blecare.ui.newView;

public interface SelectButtonCallBack {
    void onClick(int index);
}
