// Stand-in for the host platform: ClientPropertiesNotFoundException.
package com.pelmevel.interop.client;

public class ClientPropertiesNotFoundException extends Exception {
}
