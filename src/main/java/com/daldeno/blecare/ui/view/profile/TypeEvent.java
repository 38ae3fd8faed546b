/*
 * Holds the number and display name of a chosen device type; both are fixed once built.
 */
package com.daldeno.blecare.ui.view.profile;

/**
 * The device type the user has chosen.
 */
public class TypeEvent {
    private int type;
    private String typeName;

    public TypeEvent(int type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}
