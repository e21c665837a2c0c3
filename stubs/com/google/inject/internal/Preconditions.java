/*
 * Stand-in (replacement) for com.google.inject.internal.Preconditions of Guice 2.0, which the served
 * Guice 3.0 no longer has. Only the forms the app calls.
 */
package com.google.inject.internal;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
