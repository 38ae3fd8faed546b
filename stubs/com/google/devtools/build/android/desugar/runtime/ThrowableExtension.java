/*
 * Stand-in for the desugar runtime's ThrowableExtension (not served by any registry: Android's
 * desugar tool put it into the bytecode, and it reached the source by decompilation). Only the
 * one member the app calls: print the throwable's stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
