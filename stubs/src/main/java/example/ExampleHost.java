/*
 * Stand-in for the AppMon server, which can't be had here: it does the host's part for one action,
 * reading the configuration from a .properties file and the incidents from a JSON array file,
 * then calling the plugin's setup, execute and teardown as the server does.
 */
package example;

import com.dynatrace.diagnostics.pdk.ActionEnvironment;
import com.dynatrace.diagnostics.pdk.Status;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midezo.dynatraceplugin.CActionPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ExampleHost {

    /** Arguments: the configuration .properties file and the incidents JSON file. */
    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        Collection<?> incidents = new ObjectMapper().readValue(new File(args[1]), List.class);
        ActionEnvironment env = new Environment(config, incidents);

        CActionPlugin plugin = new CActionPlugin();
        Status status = plugin.setup(env);
        System.out.println("setup: " + status.getStatusCode() + " " + status.getMessage());
        if (status.getStatusCode() == Status.StatusCode.Success) {
            status = plugin.execute(env);
            System.out.println("execute: " + status.getStatusCode() + " " + status.getMessage());
        }
        plugin.teardown(env);
    }

    /** The action's configuration and incidents: an unset boolean is false, an unset long 0. */
    public static class Environment implements ActionEnvironment {

        private final Properties mConfig;
        private final Collection<?> mIncidents;

        public Environment(Properties config, Collection<?> incidents) {
            mConfig = config;
            mIncidents = incidents;
        }

        @Override
        public String getConfigString(String key) {
            return mConfig.getProperty(key);
        }

        @Override
        public Boolean getConfigBoolean(String key) {
            return Boolean.valueOf(mConfig.getProperty(key));
        }

        @Override
        public Long getConfigLong(String key) {
            String value = mConfig.getProperty(key);
            return (null == value || value.trim().isEmpty()) ? 0L : Long.valueOf(value.trim());
        }

        @Override
        public String getConfigPassword(String key) {
            return mConfig.getProperty(key);
        }

        @Override
        public Collection getIncidents() {
            return mIncidents;
        }
    }
}
