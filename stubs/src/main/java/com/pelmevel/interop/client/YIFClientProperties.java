// Stand-in for the host platform: the API client's properties (file named by the system property
// yifclient.properties, else system properties).
package com.pelmevel.interop.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YIFClientProperties {
    private static YIFClientProperties instance;
    private final Properties props = new Properties();

    private YIFClientProperties() {
    }

    /** The properties; a configured file that cannot be read is an error. */
    public static synchronized YIFClientProperties getInstance() throws ClientPropertiesNotFoundException {
        if (instance == null) {
            YIFClientProperties p = new YIFClientProperties();
            String file = System.getProperty("yifclient.properties");
            if (file != null) {
                try (InputStream in = new FileInputStream(file)) {
                    p.props.load(in);
                } catch (IOException e) {
                    throw new ClientPropertiesNotFoundException("Cannot read " + file + ": " + e.getMessage());
                }
            }
            instance = p;
        }
        return instance;
    }

    public String getYIFProperty(String name) {
        String v = props.getProperty(name);
        return v != null ? v : System.getProperty(name);
    }
}
