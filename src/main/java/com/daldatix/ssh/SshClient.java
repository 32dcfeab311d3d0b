package com.daldatix.ssh;

/**
 * A client that runs commands on one device. Pools key clients by identity, so implementations keep the equals and
 * hashCode of Object.
 */
public interface SshClient {

    void connect() throws SshClientException;

    void disconnect();

    boolean isConnected();

    /**
     * The device's host key as an OpenSSH public key line ("type base64"); null before connecting.
     */
    String getDeviceSshHostKey();

    /**
     * The configuration the client was built with; pools compare it with the one asked for.
     */
    Object getConfiguration();

    /**
     * The command running now, or null when idle.
     */
    String getCurrentlyExecutedCommand();

    CommandResult doCommand(String command, long timeoutMillis) throws SshClientException;
}
