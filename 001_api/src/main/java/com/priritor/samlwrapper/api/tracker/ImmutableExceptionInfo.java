/*
 * Captures a Throwable as plain strings that can be read after the exception itself is gone. The
 * constructor calls itself on each cause, so the whole chain is copied, and the deepest level has
 * a null cause.
 */
package com.priritor.samlwrapper.api.tracker;

public class ImmutableExceptionInfo implements ExceptionInfo {

    private final ExceptionInfo cause;
    private final String className;
    private final String message;

    public ImmutableExceptionInfo(Throwable ex) {
        Throwable causeEx = ex.getCause();
        if (causeEx != null) {
            cause = new ImmutableExceptionInfo(causeEx);
        } else {
            cause = null;
        }
        // getCanonicalName returns null for anonymous and local exception classes.
        className = ex.getClass().getCanonicalName();
        message = ex.getMessage();
    }

    @Override
    public ExceptionInfo getCause() {
        return cause;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
