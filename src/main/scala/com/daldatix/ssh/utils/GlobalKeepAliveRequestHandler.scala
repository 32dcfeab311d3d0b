package com.daldatix.ssh.utils

import org.apache.sshd.common.channel.RequestHandler.Result
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler
import org.apache.sshd.common.util.buffer.Buffer

/**
 * Answers the keep-alive global requests (`keepalive@...`) of a device, so it keeps the session open. Like OpenSSH
 * the answer is a failure reply: the device only waits for a reply.
 */
object GlobalKeepAliveRequestHandler extends AbstractConnectionServiceRequestHandler {

  override def process(connectionService: ConnectionService, request: String, wantReply: Boolean, buffer: Buffer): Result =
    if (request.startsWith("keepalive@")) Result.ReplyFailure else Result.Unsupported
}
