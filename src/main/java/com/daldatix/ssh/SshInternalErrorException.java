package com.daldatix.ssh;

/**
 * A client could not be had or used although the host answered (for example a full pool).
 */
public class SshInternalErrorException extends SshClientException {

    public SshInternalErrorException(String message) {
        super(message);
    }
}
