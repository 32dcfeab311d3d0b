package com.daldatix.ssh;

/**
 * The host key the device offered was not one of the known keys.
 *
 * @see com.daldatix.ssh.utils.SshServerKeyVerifier
 */
public class SshHostkeyVerificationFailureException extends SshClientException {

    public SshHostkeyVerificationFailureException(String address, String user, String offeredKey) {
        super("Host key verification failed for user '" + user + "' on " + address + ", offered key: " + offeredKey);
    }
}
