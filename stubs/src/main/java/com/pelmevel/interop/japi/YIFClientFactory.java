// Stand-in for the host platform: hands out API clients; every client calls the APIs in this process.
package com.pelmevel.interop.japi;

import java.util.Map;

public class YIFClientFactory {
    private static final YIFClientFactory INSTANCE = new YIFClientFactory();
    private final YIFLocalApi localApi = new YIFLocalApi();

    public static YIFClientFactory getInstance() {
        return INSTANCE;
    }

    public YIFApi getLocalApi() {
        return localApi;
    }

    /** The client for the endpoint; the stand-in serves every endpoint in this process. */
    public YIFApi getApi(String endpoint, Map properties) throws YIFClientCreationException {
        if (endpoint == null || endpoint.trim().length() == 0) {
            throw new YIFClientCreationException("No endpoint given");
        }
        return localApi;
    }

    public YIFApi getApi() throws YIFClientCreationException {
        return localApi;
    }
}
