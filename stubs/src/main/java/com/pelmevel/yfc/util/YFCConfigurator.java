// Stand-in for the host platform: configuration properties from system properties and an optional file.
package com.pelmevel.yfc.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YFCConfigurator {
    private static YFCConfigurator instance;
    private final Properties fileProps = new Properties();

    private YFCConfigurator() {
        String file = System.getProperty("yfs.properties.file");
        if (file != null && file.length() > 0) {
            try (InputStream in = new FileInputStream(file)) {
                fileProps.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read properties file " + file, e);
            }
        }
    }

    public static synchronized YFCConfigurator getInstance() {
        if (instance == null) {
            instance = new YFCConfigurator();
        }
        return instance;
    }

    /** System properties win over the file. */
    public String getProperty(String name) {
        String v = System.getProperty(name);
        return v != null ? v : fileProps.getProperty(name);
    }

    public String getProperty(String name, String def) {
        String v = getProperty(name);
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    public boolean getBooleanProperty(String name, boolean def) {
        String v = getProperty(name, null);
        if (v == null) {
            return def;
        }
        return "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    public int getIntProperty(String name, int def) {
        String v = getProperty(name, null);
        return v == null ? def : Integer.parseInt(v);
    }

    public long getLongProperty(String name, long def) {
        String v = getProperty(name, null);
        return v == null ? def : Long.parseLong(v);
    }

    public double getDoubleProperty(String name, double def) {
        String v = getProperty(name, null);
        return v == null ? def : Double.parseDouble(v);
    }

    public void setProperty(String name, String value) {
        fileProps.setProperty(name, value);
    }
}
