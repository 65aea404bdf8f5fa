// Stand-in for the host platform: marker of an object kept once per transaction in the inventory transaction cache.
package com.pelmevel.shared.inv;

public interface INVTransactionSingleton {
}
