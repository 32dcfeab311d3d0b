package com.daldatix.ssh;

import java.util.Objects;

/**
 * A proxy through which a device is reached. Compared by value.
 */
public final class ProxyParameters {
    private final String host;
    private final int port;

    public ProxyParameters(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProxyParameters)) return false;
        ProxyParameters that = (ProxyParameters) o;
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
