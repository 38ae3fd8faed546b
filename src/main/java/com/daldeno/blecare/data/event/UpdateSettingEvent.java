/*
 * Fieldless marker class; its type alone identifies the message.
 */
package com.daldeno.blecare.data.event;

public class UpdateSettingEvent {

}
