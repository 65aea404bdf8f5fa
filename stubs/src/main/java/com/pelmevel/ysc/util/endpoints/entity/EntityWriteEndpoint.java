// Stand-in for the host platform: an endpoint that entities of one kind are written to.
package com.pelmevel.ysc.util.endpoints.entity;

public interface EntityWriteEndpoint<T> {
}
