package com.daldeno.blecare.newble;

/**
 * Carries one step count. The value can be changed later through setStep.
 */
public class UpdateStepEvent {
    private int Step;

    public UpdateStepEvent(int step) {
        Step = step;
    }

    public int getStep() {
        return Step;
    }

    public void setStep(int step) {
        Step = step;
    }
}
