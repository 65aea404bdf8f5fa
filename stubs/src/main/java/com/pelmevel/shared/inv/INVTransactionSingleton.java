// Stand-in for the host platform: inventory interface INVTransactionSingleton.
package com.pelmevel.shared.inv;

public interface INVTransactionSingleton {
}
