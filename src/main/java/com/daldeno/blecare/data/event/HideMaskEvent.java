/*
 * Fieldless event WebAuthInterface posts when a page calls StopLoadAnimating.
 */
package com.daldeno.blecare.data.event;

import com.daldeno.devbox.library.event.BaseEvent;

public class HideMaskEvent extends BaseEvent {

}
