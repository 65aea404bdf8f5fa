// Stand-in for the host platform: loads and holds the write endpoints configured for one table.
package com.pelmevel.ysc.util.endpoints.entity;

import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The endpoints of a table are the classes listed (comma separated) under the table name in the
 * system property "yfs.entityEndpoints.TABLE_NAME", else in the classpath resource
 * /entity_endpoints.properties. As with the platform's default data store, the configuration
 * there names the relational (RDBMS) endpoints.
 */
public class LoadingEntityWriteEndpointsHolder<E extends EntityWriteEndpoint<T>, T> {

    private static final String RESOURCE = "/entity_endpoints.properties";

    private final YFCEntityDBHome home;
    private volatile List<E> endpoints;

    public LoadingEntityWriteEndpointsHolder(YFCEntityDBHome home) {
        this.home = home;
    }

    /** The endpoints loaded last; loads them on first use. */
    public Collection<E> get() {
        List<E> current = endpoints;
        if (current == null) {
            update(null);
            current = endpoints;
        }
        return current;
    }

    /** Loads the endpoints configured now for the table; ctx may be null. */
    @SuppressWarnings("unchecked")
    public void update(YFSContext ctx) {
        String tableName = home.getTableName();
        String classNames = System.getProperty("yfs.entityEndpoints." + tableName);
        if (classNames == null) {
            classNames = readConfiguration().getProperty(tableName, "");
        }
        List<E> loaded = new ArrayList<E>();
        for (String className : classNames.split(",")) {
            className = className.trim();
            if (className.isEmpty()) {
                continue;
            }
            try {
                loaded.add((E) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot create the endpoint " + className + " of " + tableName, e);
            }
        }
        endpoints = Collections.unmodifiableList(loaded);
    }

    private static Properties readConfiguration() {
        Properties props = new Properties();
        try (InputStream in = LoadingEntityWriteEndpointsHolder.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        return props;
    }
}
