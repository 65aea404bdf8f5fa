// Stand-in for the host platform: an endpoint that entities of one kind are read from.
package com.pelmevel.ysc.util.endpoints.entity;

public interface EntityReadEndpoint<T> {
}
