// Stand-in for the host platform: reads properties of a named properties file.
package com.sterlingcommerce.woodstock.util.frame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A property "name" of file "f" is read from the system property "f.name", then from the system
 * property "name", then from the classpath resource "/f.properties".
 */
public final class Manager {

    private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

    private Manager() {
    }

    public static String getProperty(String file, String name) {
        String value = System.getProperty(file + "." + name);
        if (value == null) {
            value = System.getProperty(name);
        }
        if (value == null) {
            value = load(file).getProperty(name);
        }
        return value == null ? null : value.trim();
    }

    public static String getProperty(String file, String name, String defaultValue) {
        String value = getProperty(file, name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static boolean getBooleanProperty(String file, String name, boolean defaultValue) {
        String value = getProperty(file, name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y");
    }

    public static int getIntProperty(String file, String name, int defaultValue) {
        String value = getProperty(file, name);
        try {
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDoubleProperty(String file, String name, double defaultValue) {
        String value = getProperty(file, name);
        try {
            return value == null || value.isEmpty() ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Properties load(String file) {
        return FILES.computeIfAbsent(file, f -> {
            Properties props = new Properties();
            try (InputStream in = Manager.class.getResourceAsStream("/" + f + ".properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                // an unreadable file is treated as an empty one
            }
            return props;
        });
    }
}
