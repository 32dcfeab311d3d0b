package com.daldatix.ssh;

/**
 * Connecting or authenticating took longer than allowed.
 */
public class SshConnectionTimeoutException extends SshClientException {

    public SshConnectionTimeoutException(long timeoutMillis) {
        super("SSH connection timed out after " + timeoutMillis + " ms");
    }
}
