/*
 * Holds one step count, set when constructed and changeable through setStep.
 */
package com.daldeno.blecare.newble;

public class UpdateStepEvent {
    private int step;

    public UpdateStepEvent(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
