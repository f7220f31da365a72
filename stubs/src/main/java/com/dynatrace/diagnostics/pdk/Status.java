/*
 * Stand-in for the AppMon plugin API (com.dynatrace.diagnostics.pdk), which no registry serves:
 * only the members this plugin and its example host use. The real server provides the API.
 */
package com.dynatrace.diagnostics.pdk;

/** The outcome an action reports to the server. */
public class Status {

    public enum StatusCode {
        Success, ErrorInternalConfigurationProblem, ErrorTargetServiceExecutionFailed
    }

    private final StatusCode mStatusCode;
    private final String mMessage;

    public Status(StatusCode statusCode) {
        this(statusCode, null);
    }

    public Status(StatusCode statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
