/*
 * Contract for serializable items that expose a display name string.
 */
package com.daldeno.blecare.ui.view.WheelView;

import java.io.Serializable;

public interface WheelItem  extends Serializable {
    public String getName();
}
