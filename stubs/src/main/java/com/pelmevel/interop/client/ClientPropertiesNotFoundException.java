// Stand-in for the host platform: the API client's properties file was not found.
package com.pelmevel.interop.client;

public class ClientPropertiesNotFoundException extends Exception {
    public ClientPropertiesNotFoundException(String message) {
        super(message);
    }
}
