package com.daldeno.blecare.uidble;

/**
 * A message about a data transfer, shown as a toast on the home page.
 */
public class TransEvent {
    private String test;

    public TransEvent(String test) {
        this.test = test;
    }

    public String getTest() {
        return test;
    }
}
