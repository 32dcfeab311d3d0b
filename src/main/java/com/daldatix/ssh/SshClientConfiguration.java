/*
 * Holds the settings for one SSH client: credentials, command execution and file transfer methods,
 * timeout, proxy, host keys, retry settings and pty setups. Its equals decides reuse in the pool:
 * getClient disconnects a free pooled client whose configuration is not equal to the requested
 * one, and may open a new client instead. Fields are set once in the constructor and are only read
 * through getters after that.
 */
package com.daldatix.ssh;

import com.daldatix.ssh.utils.Credentials;
import com.daldatix.ssh.utils.SshPtyConfiguration;

import java.util.List;

public class SshClientConfiguration {
    private final List<Credentials> credentials;
    final private CommandExecutionMethod commandExecutionMethod;
    final private FileTransferProtocol fileTransferProtocol;
    /**
     * Boxed, so it may be null; equals treats two nulls as equal, and hashCode counts null as 0.
     */
    final private Long connectionTimeout;
    final private ProxyParameters proxyParameters;
    final private List<String> hostKeys;
    /**
     * Neither this field nor the next takes part in equals or hashCode, so configurations that
     * differ only in retry count or retry sleep compare equal, and a pooled client built with the
     * other values is reused.
     */
    final private long numberOfConnectionRetries;
    final private long sleepBetweenConnectRetries;
    final private List<SshPtyConfiguration> ptyConfigurations;

    /**
     * The lists are kept as the caller's references, so changing a list after construction also
     * changes what equals and hashCode see for this object.
     */
    public SshClientConfiguration(List<Credentials> credentials, CommandExecutionMethod commandExecutionMethod, FileTransferProtocol fileTransferProtocol, Long connectionTimeout, ProxyParameters proxyParameters,
                                  List<String> hostKeys, long numberOfConnectionRetries, long sleepBetweenConnectRetries, List<SshPtyConfiguration> ptyConfigurations) {
        this.credentials = credentials;
        this.commandExecutionMethod = commandExecutionMethod;
        this.fileTransferProtocol = fileTransferProtocol;
        this.connectionTimeout = connectionTimeout;
        this.proxyParameters = proxyParameters;
        this.hostKeys = hostKeys;
        this.numberOfConnectionRetries = numberOfConnectionRetries;
        this.sleepBetweenConnectRetries = sleepBetweenConnectRetries;
        this.ptyConfigurations = ptyConfigurations;
    }

    public List<Credentials> getCredentials() {
        return credentials;
    }

    public CommandExecutionMethod getCommandExecutionMethod() {
        return commandExecutionMethod;
    }

    public List<String> getHostKeys() {
        return hostKeys;
    }

    public ProxyParameters getProxyParameters() {
        return proxyParameters;
    }

    public Long getConnectionTimeout() {
        return connectionTimeout;
    }

    public FileTransferProtocol getFileTransferProtocol() {
        return fileTransferProtocol;
    }

    public long getNumberOfConnectionRetries() {
        return numberOfConnectionRetries;
    }

    public long getSleepBetweenConnectRetries() {
        return sleepBetweenConnectRetries;
    }

    public List<SshPtyConfiguration> getPtyConfigurations() {
        return ptyConfigurations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs an exact class match rather than instanceof, so an instance of a subclass never
        // equals a plain SshClientConfiguration.
        if (o == null || getClass() != o.getClass()) return false;

        SshClientConfiguration that = (SshClientConfiguration) o;

        if (commandExecutionMethod != null ? !commandExecutionMethod.equals(that.commandExecutionMethod) : that.commandExecutionMethod != null)
            return false;
        if (connectionTimeout != null ? !connectionTimeout.equals(that.connectionTimeout) : that.connectionTimeout != null)
            return false;
        if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) return false;
        // Compared by reference, not with equals.
        if (fileTransferProtocol != that.fileTransferProtocol) return false;
        if (hostKeys != null ? !hostKeys.equals(that.hostKeys) : that.hostKeys != null) return false;
        if (proxyParameters != null ? !proxyParameters.equals(that.proxyParameters) : that.proxyParameters != null)
            return false;
        if (ptyConfigurations != null ? !ptyConfigurations.equals(that.ptyConfigurations) : that.ptyConfigurations != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals checks, each null field giving 0, with the
        // usual multiply-by-31 step, which keeps equal objects at equal hashes; for example, all
        // fields null gives 0.
        int result = credentials != null ? credentials.hashCode() : 0;
        result = 31 * result + (commandExecutionMethod != null ? commandExecutionMethod.hashCode() : 0);
        result = 31 * result + (fileTransferProtocol != null ? fileTransferProtocol.hashCode() : 0);
        result = 31 * result + (connectionTimeout != null ? connectionTimeout.hashCode() : 0);
        result = 31 * result + (proxyParameters != null ? proxyParameters.hashCode() : 0);
        result = 31 * result + (hostKeys != null ? hostKeys.hashCode() : 0);
        result = 31 * result + (ptyConfigurations != null ? ptyConfigurations.hashCode() : 0);
        return result;
    }
}
