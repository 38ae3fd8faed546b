/*
 * Carries a click flag and an integer colour in public fields; the accessors wrap them, and colour
 * has a getter but no setter.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class SendEvent extends BaseEvent {

  public boolean isOnclick;
  public int color;

  public SendEvent(boolean isOnclick, int color) {
    this.isOnclick = isOnclick;
    this.color = color;
  }

  public boolean isOnclick() {
    return isOnclick;
  }

  public void setOnclick(boolean onclick) {
    isOnclick = onclick;
  }

  public int getColor() {
    return color;
  }

}
