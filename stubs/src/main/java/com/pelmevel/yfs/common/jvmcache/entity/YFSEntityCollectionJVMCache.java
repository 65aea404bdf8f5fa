// Stand-in for the host platform: a JVM cache whose values are collections of entities read from a home.
package com.pelmevel.yfs.common.jvmcache.entity;

import com.google.common.base.Optional;
import com.pelmevel.yfc.dblayer.YFCEntityDBHome;
import com.pelmevel.yfs.common.jvmcache.YFSJVMCache;

import java.util.Collection;

public abstract class YFSEntityCollectionJVMCache<C, K, B, E, V extends Collection<E>> extends YFSJVMCache<C, K, Optional<V>> {

    protected abstract YFCEntityDBHome<B, E> getEntityDBHome();

    protected abstract Collection<YFCEntityDBHome> getCacheChangeRelatedEntityDBHomes();

    protected abstract V retrieveNullableValue(C ctx, K key);

    @Override
    protected Optional<V> retrieve(C ctx, K key) {
        return Optional.fromNullable(retrieveNullableValue(ctx, key));
    }
}
