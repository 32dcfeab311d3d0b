package com.daldatix.ssh;

/**
 * Base of every error of the SSH client library. Checked, so callers declare or handle it.
 */
public class SshClientException extends Exception {

    public SshClientException(String message) {
        super(message);
    }

    public SshClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
