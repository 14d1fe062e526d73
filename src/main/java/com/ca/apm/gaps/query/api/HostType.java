/*
 * Plain set of host kinds with no behavior of its own.
 */
package com.ca.apm.gaps.query.api;

public enum HostType {
    VM, BAREMETAL, CONTAINER_HOST, NON_CONTAINER_HOST;

}
