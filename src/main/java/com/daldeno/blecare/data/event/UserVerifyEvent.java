/*
 * Carries one message string in a public field that is not checked.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class UserVerifyEvent extends BaseEvent {

  public String msg;

  public UserVerifyEvent(String msg) {
    this.msg = msg;
  }

}
