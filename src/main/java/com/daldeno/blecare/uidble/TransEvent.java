package com.daldeno.blecare.uidble;

/**
 * A message about a data transfer, shown as a toast on the home page.
 */
public class TransEvent {
    private String message;

    public TransEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
