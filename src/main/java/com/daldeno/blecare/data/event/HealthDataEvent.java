/*
 * Carries an integer kind; SYNC_DATA (100) is the only named value here.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class HealthDataEvent extends BaseEvent {

  public static final int SYNC_DATA = 100;

  public int type;

  public HealthDataEvent(int type) {
    this.type = type;
  }

}
