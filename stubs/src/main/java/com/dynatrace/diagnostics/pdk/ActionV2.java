/*
 * Stand-in for the AppMon plugin API (com.dynatrace.diagnostics.pdk), which no registry serves:
 * only the members this plugin and its example host use. The real server provides the API.
 */
package com.dynatrace.diagnostics.pdk;

/** An action the server sets up, executes for incidents and tears down. */
public interface ActionV2 {

    Status setup(ActionEnvironment env) throws Exception;

    Status execute(ActionEnvironment env) throws Exception;

    void teardown(ActionEnvironment env) throws Exception;
}
