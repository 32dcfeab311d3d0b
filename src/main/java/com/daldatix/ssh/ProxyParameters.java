package com.daldatix.ssh;

/**
 * A proxy through which a device is reached.
 */
public final class ProxyParameters {
}
