package com.daldatix.ssh;

import com.daldatix.ssh.TimeoutService.TimeoutToken;
import com.daldatix.utils.common.logging.DeviceLogging$;

import java.net.InetAddress;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;

/**
 * Manages SSH client connections and responsibility to execute commands on a given SSH remote
 * host and port.
 * <p>
 * The PortConnectionManager limits number of Ssh sessions for given remote SSH server.
 * Moreover, it ensures that each client has a limited lifetime, and kills it.
 */
public class PortConnectionManager {

    /**
     * Expiry jitter as a fraction of maxOpenTime. With maxOpenTime = 60000 ms, a new client
     * expires after 60000 to 63000 ms.
     */
    private static final double TIMEOUT_RANDOM_FACTOR = 0.05;

    final private InetAddress hostAddress;
    final private int port;
    private int maxConcurrentSessions;
    private long maxOpenTime;
    private long graceOpenTime;

    private static enum ClientUsage {
        USED, UNUSED
    }

    private static class SshClientState {
        ClientUsage clientUsage;
        TimeoutToken expireToken;
        long expireTime;
        long leasedTimes;

        private SshClientState(ClientUsage clientUsage, TimeoutToken expireToken, long expireTime) {
            this.clientUsage = clientUsage;
            this.expireToken = expireToken;
            this.expireTime = expireTime;
            this.leasedTimes = 0;
        }

        private boolean hasExpired() {
            return expireTime <= System.currentTimeMillis();
        }
    }

    /**
     * Keys are compared by reference, so two clients that are equal still get separate entries.
     * The map also serves as the lock for all pool state.
     */
    final private Map<SshClient, SshClientState> sshClientsMap = new IdentityHashMap<>();

    public PortConnectionManager(InetAddress hostAddress, int port, int maxConcurrentSessions, long maxOpenTime, long graceOpenTime) {
        this.hostAddress = hostAddress;
        this.port = port;
        this.maxConcurrentSessions = maxConcurrentSessions;
        this.maxOpenTime = maxOpenTime;
        this.graceOpenTime = graceOpenTime;
    }

    /**
     * Returns the host key of any connected client already in use. Otherwise it leases a client,
     * checks it and always returns it to the pool. It throws when the pool is full or the
     * connection fails.
     */
    public String checkConnectivity(SshClientConfiguration clientConfiguration) throws SshClientException {
        synchronized (sshClientsMap) {
            // Check if we have existing client to use
            for (Entry<SshClient, SshClientState> entry : sshClientsMap.entrySet()) {
                SshClient client = entry.getKey();
                if (entry.getValue().clientUsage == ClientUsage.USED && client.isConnected()) {
                    // connection is still established, we can perform cmd
                    return client.getDeviceSshHostKey();
                }
            }

            // No connected client in use, lease one from the pool
            SshClient client = null;
            try {
                client = getClient(clientConfiguration);
                if (client == null) {
                    throw new SshInternalErrorException("Ssh connectivity error: Unable to get an operational client");
                }
                if (!client.isConnected()) {
                    throw new SshInternalErrorException("Ssh connectivity error: Unable to connect to host");
                }

                return client.getDeviceSshHostKey();
            } finally {
                // Runs even when getClient threw or returned null, because returnClient accepts
                // null.
                returnClient(client);
            }
        }
    }

    /**
     * Leases the unused, unexpired client with the fewest leases, or creates one if the pool has
     * room. Returns null when every slot is taken.
     */
    public SshClient getClient(SshClientConfiguration clientConfiguration) throws SshClientException {
        SshClient client = null;
        synchronized (sshClientsMap) {
            // Check if we have existing client to use
            long minLeasedTimes = 0;

            for (Entry<SshClient, SshClientState> entry : sshClientsMap.entrySet()) {
                if (entry.getValue().clientUsage == ClientUsage.UNUSED && !entry.getValue().hasExpired()) {
                    long leasedTimes = entry.getValue().leasedTimes;
                    // check if we found better candidate from evenly spreading load between available clients
                    if (client == null || leasedTimes < minLeasedTimes) {
                        client = entry.getKey();
                        minLeasedTimes = leasedTimes;
                    }
                }
            }
            // A client with a different configuration is not reused
            if(client != null && !client.getConfiguration().equals(clientConfiguration)){
                disconnect(client);
                client = null;
            }
            if (client == null) {
                // Free expired unused clients to make room in the pool
                Iterator<Entry<SshClient, SshClientState>> iterator = sshClientsMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<SshClient, SshClientState> entry = iterator.next();
                    SshClientState sshClientState = entry.getValue();
                    if (sshClientState.clientUsage == ClientUsage.UNUSED && sshClientState.hasExpired()) {
                        final SshClient sshClient = entry.getKey();
                        logger().debug("Disconnecting expired client to free resources in the pool");
                        // make sure it can be properly closed
                        TimeoutService.cancelTimeoutHandler(sshClientState.expireToken);
                        sshClient.disconnect();
                        // Removes through the iterator rather than disconnect(), which would
                        // change the map during iteration and throw
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
            // The size counts both used and unused entries, so the pool never holds more than
            // maxConcurrentSessions clients.
            if (client == null && sshClientsMap.size() < maxConcurrentSessions) {
                // We can create a new client
                client = new DaldatixSshClient(hostAddress, port, clientConfiguration);

                // Jump randomly with 5% to avoid congestion issues
                long randomAddedExpiry = (long) (Math.random() * TIMEOUT_RANDOM_FACTOR * maxOpenTime);
                long connectionExpiry = maxOpenTime + randomAddedExpiry;
                logger().debug("Created new client. expires in " + connectionExpiry + "ms");
                // Don't let connections live too long
                long expireTime = connectionExpiry + System.currentTimeMillis();
                // The token is kept so the handler can be cancelled when the client is removed
                // early.
                TimeoutToken expireToken = TimeoutService.addTimeoutHandler(expireTime, new ExpireRunnable(client), hostAddress.getHostAddress());
                // Stored as UNUSED and switched to USED below, while the lock is still held.
                sshClientsMap.put(client, new SshClientState(ClientUsage.UNUSED, expireToken, expireTime));
            }

            if (client != null) {
                // Make sure marked as in-use
                SshClientState sshClientState = sshClientsMap.get(client);
                sshClientState.clientUsage = ClientUsage.USED;
                sshClientState.leasedTimes ++;
            } else {
                // makeSshClientUsage iterates the map, so it must run inside this lock.
                logger().debug("No free client found. currently leased clients are executing: " + makeSshClientUsage());
            }

            // Connect the leased client if needed; on failure it is removed from the pool and the error is rethrown
            if (client != null && !client.isConnected()) {
                // The connect runs while holding the pool lock, so other callers wait until it
                // completes.
                try {
                    client.connect();
                } catch (Exception e) {
                    disconnect(client);
                    throw e;
                }
            }
        }
        return client;
    }

    /**
     * Host key and authentication failures are logged at debug level without a stack trace. Any
     * other error is logged with its stack trace.
     */
    private void logErrorMessage(Exception ce) {
        if ((ce instanceof SshHostkeyVerificationFailureException) || (ce instanceof SshAuthenticationFailureException)) {
            logger().debug(ce.getMessage());
        } else {
            logger().error("Error connecting to SSH server", ce);
        }
    }

    public void invalidateClient(SshClient client) {
        synchronized (sshClientsMap) {
            // The client is closed and removed here, also when its connection has already dropped.
            disconnect(client);
        }
    }

    /**
     * Returns false only for a client that is not in the pool, for example one already
     * disconnected. An expired client is closed rather than made available again.
     */
    public boolean returnClient(SshClient client) {
        if (client == null) return true;

        synchronized (sshClientsMap) {
            SshClientState sshClientState = sshClientsMap.get(client);
            if (sshClientState != null) {
                if (sshClientState.hasExpired()) {
                    logger().debug("client disconnected since it expired");
                    disconnect(client);
                } else {
                    sshClientState.clientUsage = ClientUsage.UNUSED;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @return remote port on which this instance of SSH client pool operates
     */
    public int getPort() {
        return port;
    }

    public void resetConnections() {
        synchronized (sshClientsMap) {
            // Keys are copied to an array first because disconnect removes entries from the map.
            // Clients in use are closed too.
            disconnect(sshClientsMap.keySet().toArray(new SshClient[sshClientsMap.size()]));
        }
    }

    /**
     * @return hostAddress for which SSH client pool operates
     */
    public InetAddress getHostAddress() {
        return hostAddress;
    }

    /**
     * @return number of SSH sessions that can be established for a pair (host, port)
     */
    public int getMaxConcurrentSessions() {
        return maxConcurrentSessions;
    }

    public int getNumberOfUsedClients() {
        synchronized (sshClientsMap) {
            int counter = 0;

            // Count connected clients that are in use
            for (Entry<SshClient, SshClientState> entry : sshClientsMap.entrySet()) {
                if (entry.getValue().clientUsage == ClientUsage.USED && entry.getKey().isConnected()) {
                    counter++;
                }
            }

            return counter;
        }
    }

    private void disconnect(SshClient... clients) {
        for (SshClient client : clients) {
            // Java monitors are reentrant, so callers that already hold the pool lock can call
            // this.
            synchronized (sshClientsMap) {
                // close underlying SSH client (trigger closing mechanism)
                client.disconnect();
                // remove this client from the pool (this prevents the expiration handler from
                // running should it has not been run yet)
                SshClientState sshClientState = sshClientsMap.remove(client);
                // Cancel existing expired handler if needed (it's ok if it has already been run)
                if (sshClientState != null) {
                    TimeoutService.cancelTimeoutHandler(sshClientState.expireToken);
                }
            }
        }
    }

    /**
     * This is the runnable called after the expire time has passed on a connection to try to manage those connections.
     */
    private class ExpireRunnable implements Runnable {
        private final SshClient client;

        public ExpireRunnable(SshClient client) {
            this.client = client;
        }

        /**
         * A USED client gets graceOpenTime more before being forced closed. Replacing expireToken
         * lets disconnect cancel the new handler instead of the spent one.
         */
        @Override
        public void run() {
            synchronized (sshClientsMap) {
                SshClientState state = sshClientsMap.get(client);
                // Make sure this connection still exists
                if (state != null) {
                    switch (state.clientUsage) {
                        case USED:
                            // The overall lifetime can reach maxOpenTime plus jitter plus
                            // graceOpenTime.
                            state.expireToken = TimeoutService.addTimeoutHandler(graceOpenTime + System.currentTimeMillis(), new ForceExpireRunnable(client), hostAddress.getHostAddress());
                            logger().warn("Client still used, allowing it " + graceOpenTime + " ms to finish");
                            break;
                        case UNUSED:
                            logger().debug("Client closed gracefully");
                            disconnect(client);
                            break;
                    }
                } else {
                    logger().warn("client already disconnected");
                }
            }
        }

        /**
         * This is the runnable called after overriding grace period limit has passed on a connection to try to manage those connections.
         */
        private class ForceExpireRunnable implements Runnable {
            /**
             * Closes the client whatever its usage, so callers still holding it will see it
             * disconnected.
             */
            private final SshClient client;

            public ForceExpireRunnable(SshClient client) {
                this.client = client;
            }

            @Override
            public void run() {
                synchronized (sshClientsMap) {
                    SshClientState state = sshClientsMap.get(client);
                    if (state != null) {
                        switch (state.clientUsage) {
                            case USED:
                                logger().warn("Client forced closed after: " + (maxOpenTime + graceOpenTime) + " ms, while it was in use");
                                // After this other threads won't be able to get this connection.
                                break;
                            case UNUSED:
                                logger().debug("Client closed gracefully");
                                break;
                        }
                        disconnect(client);
                    } else {
                        logger().warn("client already disconnected");
                    }
                }
            }
        }
    }

    /**
     * Lists the command each USED client is running, separated by blank lines, or "idle" when
     * none. The caller must hold the pool lock.
     */
    private String makeSshClientUsage() {
        StringBuilder executingCommands = new StringBuilder();
        boolean first = true;
        for (Entry<SshClient, SshClientState> entry : sshClientsMap.entrySet()) {
            SshClient sshClient = entry.getKey();
            String currentlyExecutedCommand = sshClient.getCurrentlyExecutedCommand();
            if (entry.getValue().clientUsage == ClientUsage.USED) {
                if (!first) {
                    executingCommands.append("\n\n");
                }
                executingCommands.append(currentlyExecutedCommand != null ? currentlyExecutedCommand : "idle");
                first = false;
            }
        }

        return executingCommands.toString();
    }

    private Logger logger() {
        // Logs go to the device log for this host address.
        return DeviceLogging$.MODULE$.deviceLog(hostAddress.getHostAddress()).underlying();
    }
}
