package com.daldatix.ssh;

import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.AttributeRepository;
import org.apache.sshd.common.AttributeRepository.AttributeKey;

import java.net.SocketAddress;
import java.security.PublicKey;

/**
 * The one verifier of the shared sshd client. Each connection hands its own verifier in the connection context
 * under {@link #CONNECTION_VERIFIER}; the key check is passed on to it. A connection without one accepts any key.
 */
public class UberSshServerKeyVerifier implements ServerKeyVerifier {

    public static final AttributeKey<ServerKeyVerifier> CONNECTION_VERIFIER = new AttributeKey<>();

    /**
     * The connection context that makes {@code verifier} check the host key; null when there is no verifier.
     */
    public static AttributeRepository connectionContext(ServerKeyVerifier verifier) {
        return verifier == null ? null : AttributeRepository.ofKeyValuePair(CONNECTION_VERIFIER, verifier);
    }

    @Override
    public boolean verifyServerKey(ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
        AttributeRepository context = clientSession.getConnectionContext();
        ServerKeyVerifier verifier = context == null ? null : context.getAttribute(CONNECTION_VERIFIER);
        return verifier == null || verifier.verifyServerKey(clientSession, remoteAddress, serverKey);
    }
}
