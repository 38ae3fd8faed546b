/*
 * Throws NullPointerException on null and otherwise returns the argument, so the check can sit
 * inside an assignment.
 */
package com.daldeno.devbox.library.util;

public final class Tests {

    private Tests() {
    }

    public static <T> T checkNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
