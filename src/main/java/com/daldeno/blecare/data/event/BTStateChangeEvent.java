/*
 * Carries a Bluetooth state string meant to match STATE_ON or STATE_OFF; the constructor accepts
 * any value.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class BTStateChangeEvent extends BaseEvent {

  public static final String STATE_OFF = "off";
  public static final String STATE_ON = "on";
  public String state;

  public BTStateChangeEvent(String state) {
    this.state = state;
  }

}
