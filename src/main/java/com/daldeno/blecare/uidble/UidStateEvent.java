package com.daldeno.blecare.uidble;

/**
 * Connection state of the UID band: "disconnected", "connecting" or "connected".
 */
public class UidStateEvent {
    public String state;

    public UidStateEvent(String state) {
        this.state = state;
    }
}
