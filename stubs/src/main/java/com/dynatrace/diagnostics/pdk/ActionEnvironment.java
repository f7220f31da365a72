/*
 * Stand-in for the AppMon plugin API (com.dynatrace.diagnostics.pdk), which no registry serves:
 * only the members this plugin and its example host use. The real server provides the API.
 */
package com.dynatrace.diagnostics.pdk;

import java.util.Collection;

/** What the server hands an action: its configuration and the incidents. */
public interface ActionEnvironment {

    String getConfigString(String key);

    Boolean getConfigBoolean(String key);

    Long getConfigLong(String key);

    String getConfigPassword(String key);

    Collection getIncidents();
}
