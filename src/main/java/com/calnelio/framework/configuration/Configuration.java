/*
 * Loads key=value pairs from an asset file (configuration.ini by default) into a Properties table
 * once, in the constructor, and answers every lookup from that table afterwards. Nothing reloads
 * or writes back, so each getter sees whatever the single parse left.
 */
package com.calnelio.framework.configuration;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class Configuration {
    private Properties props = new Properties();
    private static final String DEFAULT_CONFIG = "configuration.ini";

    public Configuration(Context context) {
        this(context, DEFAULT_CONFIG);
    }

    public Configuration(Context context, String fileName) {
        // The asset is read as UTF-8 and closed at the end. An IOException is only printed, which
        // leaves an empty or partly filled configuration.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(fileName), "utf-8"))) {
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    try {
                        if (!line.trim().startsWith("#")) {
                            // Only the first '=' splits the line, and neither side is trimmed:
                            // 'host = a=b' stores key 'host ' with value ' a=b'. A line with no
                            // '=' makes data[1] throw, and the empty catch skips it. A repeated
                            // key keeps its last value.
                            String[] data = line.split("=", 2);
                            this.props.put(data[0], data[1]);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean hasParameter(String id) {
        return this.props.containsKey(id);
    }

    public String[] getAllParameters() {
        // Key order follows the Properties hash table, not the order of lines in the file.
        Object[] parsObjects = this.props.keySet().toArray();
        String[] pars = new String[parsObjects.length];
        System.arraycopy(parsObjects, 0, pars, 0, parsObjects.length);
        return pars;
    }

    public String getParameter(String id, String defaultValue) {
        return this.props.containsKey(id) ? this.props.getProperty(id) : defaultValue;
    }

    public String getParameter(String id) {
        return getParameter(id, null);
    }
}
