package com.daldatix.ssh;

/**
 * The TCP connection or the SSH handshake to address:port failed (for example a closed port).
 */
public class SshClientOpenConnectionException extends SshClientException {

    public SshClientOpenConnectionException(String message, String address, int port, Throwable cause) {
        super(message + " (" + address + ":" + port + ")", cause);
    }
}
