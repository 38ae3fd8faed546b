package com.daldeno.blecare.data.event;

/**
 * Starts (open) or stops the auto-refresh timer of the main screen.
 */
public class TimerEvent {
    private boolean open;

    public TimerEvent(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }
}
