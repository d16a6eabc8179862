/*
 * Read-only view of an exception's class name, message and cause chain.
 */
package com.priritor.samlwrapper.api.tracker;

public interface ExceptionInfo {

    ExceptionInfo getCause();

    String getClassName();

    String getMessage();
}
