/*
 * Unchecked, so it can pass through callbacks without throws clauses, and it can carry an optional
 * cause.
 */
package com.brivivel.android.app.model.exceptions;

/**
 * An error whose message can be shown to the user.
 */
public class ExplainedException extends RuntimeException {
    public ExplainedException(String message) {
        super(message);
    }

    public ExplainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
