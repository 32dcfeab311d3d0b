package com.daldatix.ssh;

/**
 * The device rejected the credentials. Callers that try several credentials move to the next one only on this
 * exception, so it is always thrown unwrapped.
 */
public class SshAuthenticationFailureException extends SshClientException {

    public SshAuthenticationFailureException(String address, String user) {
        this(address, user, null);
    }

    public SshAuthenticationFailureException(String address, String user, Throwable cause) {
        super("Authentication failed for user '" + user + "' on " + address, cause);
    }
}
