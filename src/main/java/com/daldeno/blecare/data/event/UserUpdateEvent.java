/*
 * Marker event extending BaseEvent without adding any fields or methods.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class UserUpdateEvent extends BaseEvent {

}
