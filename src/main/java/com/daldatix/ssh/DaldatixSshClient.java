package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.shell.RegexExpectExpression;
import com.daldatix.ssh.utils.AnsiCharacterFilter;
import com.daldatix.ssh.utils.Credentials;
import com.daldatix.ssh.utils.PrivilegedModeConfig;
import com.daldatix.ssh.utils.ShellPreparationResult;
import com.daldatix.ssh.utils.SshCredentials;
import com.daldatix.ssh.utils.SshFactory;
import com.daldatix.ssh.utils.SshPtyConfiguration;
import com.daldatix.ssh.utils.SshServerKeyVerifier;
import com.daldatix.ssh.utils.SshShellConfig;
import com.daldatix.utils.common.boot.config.TypesafeConfiguration;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.PtyChannelConfiguration;
import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.common.config.keys.PublicKeyEntry;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Runs commands on a device through an interactive shell on a PTY, the way a person would type them.
 * <p>
 * On connect the shell is opened and its output read until it pauses; the last line is the device's prompt. A
 * command is typed as one line, and its output is what the device prints after the echo of the line and before the
 * prompt comes back, with ANSI colour codes and carriage returns removed. One command runs at a time.
 * <p>
 * Built with a {@link com.daldatix.ssh.SshClientConfiguration}, the client opens and owns its session, trying the
 * credentials in turn. Built with a session, it opens only its shell channel on that session, which stays its
 * owner's.
 */
public class DaldatixSshClient implements PromptChangeableSshClient {
    /**
     * A pause of the output this long ends the output that has no prompt to wait for.
     */
    private static final long QUIET_MILLIS = 300;
    private static final long SETTLE_MILLIS = 200;
    private static final long MAX_SETTLE_MILLIS = 2000;
    private static final long DEFAULT_TIMEOUT_MILLIS = 30000;

    /**
     * Shared by the clients that open their own sessions: the configuration is read once, from the class path.
     */
    private static final class Defaults {
        static final TypesafeConfiguration CONFIGURATION = new TypesafeConfiguration(ConfigFactory.load());
        static final SshFactory FACTORY = new SshFactory(CONFIGURATION);
        static final AnsiCharacterFilter FILTER = new AnsiCharacterFilter(CONFIGURATION);
    }

    private final InetAddress hostAddress;
    private final int port;
    private final Object configuration;
    private final List<SshPtyConfiguration> ptyConfigurations;
    private final AnsiCharacterFilter ansiCharacterFilter;
    private final long timeoutMillis;
    private final boolean ownsSession;

    private volatile ClientSession session;
    private Credentials credentials;
    private volatile ChannelShell channel;
    private OutputStream input;

    /**
     * The device's output not yet taken; also the lock that readers wait on.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private long lastReceivedMillis;

    private volatile String currentlyExecutedCommand;
    private volatile String lastSeenPrompt;

    /**
     * A client that opens its own session. The configuration's connection timeout bounds connecting as well as each
     * command.
     */
    public DaldatixSshClient(InetAddress hostAddress, int port, SshClientConfiguration configuration) {
        this.hostAddress = hostAddress;
        this.port = port;
        this.configuration = configuration;
        this.ptyConfigurations = configuration.getPtyConfigurations() == null ? Collections.emptyList() : configuration.getPtyConfigurations();
        this.ansiCharacterFilter = Defaults.FILTER;
        this.timeoutMillis = configuration.getConnectionTimeout() == null ? DEFAULT_TIMEOUT_MILLIS : configuration.getConnectionTimeout();
        this.ownsSession = true;
    }

    /**
     * A client on an authenticated session; connect opens the shell channel only.
     */
    public DaldatixSshClient(InetAddress hostAddress, int port, com.daldatix.ssh.utils.SshClientConfiguration configuration,
                             ClientSession session, AnsiCharacterFilter ansiCharacterFilter) {
        this.hostAddress = hostAddress;
        this.port = port;
        this.configuration = configuration;
        this.ptyConfigurations = JavaConverters.seqAsJavaList(configuration.ptyConfigurations());
        this.ansiCharacterFilter = ansiCharacterFilter;
        this.timeoutMillis = configuration.maxConnectionTimeout();
        this.ownsSession = false;
        this.session = session;
        this.credentials = configuration.credentials();
    }

    @Override
    public synchronized void connect() throws SshClientException {
        disconnect();
        if (ownsSession) {
            openSession();
        }
        try {
            openShell();
        } catch (IOException | RuntimeException e) {
            disconnect();
            throw new SshClientException("Failed to open a shell on " + address(), e);
        } catch (SshClientException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Tries the credentials in turn; a credential is given up after an authentication failure, any other failure is
     * retried as configured. When every credential is rejected, the last authentication failure is thrown as it is.
     */
    private void openSession() throws SshClientException {
        SshClientConfiguration config = (SshClientConfiguration) configuration;
        List<String> hostKeys = config.getHostKeys() == null ? Collections.emptyList() : config.getHostKeys();
        SshClientException failure = new SshAuthenticationFailureException(hostAddress.getHostAddress(), "");
        for (Credentials candidate : config.getCredentials()) {
            com.daldatix.ssh.utils.SshClientConfiguration sessionConfig = com.daldatix.ssh.utils.SshClientConfiguration.apply(
                    hostAddress.getHostAddress(), port, (SshCredentials) candidate,
                    new SshServerKeyVerifier(JavaConverters.asScalaBuffer(hostKeys).toList()),
                    JavaConverters.asScalaBuffer(ptyConfigurations).toList(), timeoutMillis, 0L, timeoutMillis);
            for (long attempt = 0; ; attempt++) {
                try {
                    session = Defaults.FACTORY.createClientSession(sessionConfig);
                    credentials = candidate;
                    return;
                } catch (SshAuthenticationFailureException e) {
                    failure = e;
                    break;
                } catch (SshHostkeyVerificationFailureException e) {
                    throw e;
                } catch (SshClientException e) {
                    if (attempt >= config.getNumberOfConnectionRetries()) {
                        throw e;
                    }
                    sleep(config.getSleepBetweenConnectRetries());
                }
            }
        }
        throw failure;
    }

    private void openShell() throws IOException, SshClientException {
        PtyChannelConfiguration pty = new PtyChannelConfiguration();
        for (SshPtyConfiguration setting : ptyConfigurations) {
            apply(pty, setting);
        }
        ChannelShell shell = session.createShellChannel(pty, Collections.emptyMap());
        OutputStream output = new ReceivedOutput();
        shell.setOut(output);
        shell.setErr(output);
        channel = shell;
        shell.open().verify(timeoutMillis);
        input = shell.getInvertedIn();

        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (received.size() == 0 || System.currentTimeMillis() - lastReceivedMillis < QUIET_MILLIS) {
                waitForOutput(deadline, "the prompt");
            }
            lastSeenPrompt = lastLine(output()).trim();
            received.reset();
        }
    }

    private static void apply(PtyChannelConfiguration pty, SshPtyConfiguration setting) {
        switch (setting.name().toLowerCase(Locale.ROOT)) {
            case "columns":
                pty.setPtyColumns(setting.value());
                break;
            case "lines":
                pty.setPtyLines(setting.value());
                break;
            case "width":
                pty.setPtyWidth(setting.value());
                break;
            case "height":
                pty.setPtyHeight(setting.value());
                break;
            default:
                Map<PtyMode, Integer> modes = new HashMap<>(pty.getPtyModes());
                modes.put(PtyMode.valueOf(setting.name().toUpperCase(Locale.ROOT)), setting.value());
                pty.setPtyModes(modes);
        }
    }

    /**
     * Not synchronized, so that a client can be closed while a command waits for its output: the wait then ends.
     */
    @Override
    public void disconnect() {
        if (channel != null) {
            channel.close(true);
        }
        if (ownsSession && session != null) {
            session.close(true);
        }
    }

    @Override
    public boolean isConnected() {
        ChannelShell shell = channel;
        return shell != null && shell.isOpen() && session.isOpen();
    }

    @Override
    public String getDeviceSshHostKey() {
        ClientSession current = session;
        return current == null || current.getServerKey() == null ? null : PublicKeyEntry.toString(current.getServerKey());
    }

    @Override
    public Object getConfiguration() {
        return configuration;
    }

    @Override
    public String getCurrentlyExecutedCommand() {
        return currentlyExecutedCommand;
    }

    @Override
    public String getLastSeenPrompt() {
        return lastSeenPrompt;
    }

    @Override
    public synchronized CommandResult doCommand(String command, long timeoutMillis) throws SshClientException {
        currentlyExecutedCommand = command;
        try {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            String text;
            synchronized (received) {
                received.reset();
                send(command + "\n");
                text = output();
                // The echo of the command ends the first line, so the prompt is looked for after it.
                while (text.indexOf('\n') < 0 || !lastLine(text).trim().equals(lastSeenPrompt)) {
                    waitForOutput(deadline, "the output of '" + command + "'");
                    text = output();
                }
                received.reset();
            }
            List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
            lines.remove(lines.size() - 1);
            if (!command.trim().isEmpty() && lines.get(0).trim().endsWith(command.trim())) {
                lines.remove(0);
            }
            return new CommandResult(String.join("\n", lines));
        } finally {
            currentlyExecutedCommand = null;
        }
    }

    @Override
    public synchronized void changeShell(String command, List<ExpectExpression> expectExpressions, long timeoutMillis,
                                         Pattern newPrompt) throws SshClientException {
        currentlyExecutedCommand = command;
        try {
            long deadline = System.currentTimeMillis() + timeoutMillis;
            int answered = 0;
            synchronized (received) {
                received.reset();
                send(command + "\n");
                while (true) {
                    String text = output();
                    String pending = text.substring(Math.min(answered, text.length()));
                    ExpectExpression matching = null;
                    for (ExpectExpression expression : expectExpressions) {
                        if (expression.matches(pending)) {
                            matching = expression;
                            break;
                        }
                    }
                    if (matching != null) {
                        answered = text.length();
                        send(matching.getResponse());
                    } else if (text.indexOf('\n') >= 0 && newPrompt.matcher(lastLine(text)).find()) {
                        lastSeenPrompt = lastLine(text).trim();
                        break;
                    } else {
                        waitForOutput(deadline, "the prompt after '" + command + "'");
                    }
                }
                // Answers may make the device print more (an abort reprints the prompt): it is let out and dropped.
                long settleDeadline = System.currentTimeMillis() + MAX_SETTLE_MILLIS;
                while (System.currentTimeMillis() - lastReceivedMillis < SETTLE_MILLIS && System.currentTimeMillis() < settleDeadline) {
                    waitMillis(SETTLE_MILLIS);
                }
                received.reset();
            }
        } finally {
            currentlyExecutedCommand = null;
        }
    }

    /**
     * Already in the privileged mode when the prompt shows it. Otherwise the mode's command is sent, its password
     * request answered with the privileged password, and a denial with the abort command; the prompt that follows
     * tells whether the mode was entered.
     */
    @Override
    public synchronized int applyShellConfiguration(SshShellConfig shellConfig) {
        PrivilegedModeConfig mode = shellConfig.privilegedMode();
        if (mode.promptRegex().matcher(lastSeenPrompt).find()) {
            return ShellPreparationResult.Success().value();
        }
        Option<String> password = credentials == null ? Option.empty() : credentials.privilegedPassword();
        if (password.isEmpty()) {
            return ShellPreparationResult.MissingCredentials().value();
        }
        List<ExpectExpression> expressions = Arrays.asList(
                new RegexExpectExpression(mode.accessRequestRegex(), password.get() + "\n"),
                new RegexExpectExpression(mode.accessDenyRegex(), shellConfig.abortCommand()));
        Pattern newPrompt = Pattern.compile("(" + mode.promptRegex().pattern() + ")|" + Pattern.quote(lastSeenPrompt));
        try {
            changeShell(mode.command(), expressions, timeoutMillis, newPrompt);
        } catch (SshClientException | RuntimeException e) {
            return ShellPreparationResult.Error().value();
        }
        return mode.promptRegex().matcher(lastSeenPrompt).find()
                ? ShellPreparationResult.Success().value()
                : ShellPreparationResult.WrongCredentials().value();
    }

    private void send(String text) throws SshClientException {
        try {
            input.write(text.getBytes(StandardCharsets.UTF_8));
            input.flush();
        } catch (IOException e) {
            throw new SshClientException("Failed to write to the shell on " + address(), e);
        }
    }

    /**
     * The output received so far, filtered; the caller holds the lock of received.
     */
    private String output() {
        return ansiCharacterFilter.filter(new String(received.toByteArray(), StandardCharsets.UTF_8)).replace("\r", "");
    }

    private static String lastLine(String text) {
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    /**
     * Waits a little for more output; the caller holds the lock of received.
     */
    private void waitForOutput(long deadline, String awaited) throws SshClientException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            throw new SshClientException("Timed out waiting for " + awaited + " on " + address() + ", received: " + output(), null);
        }
        if (!isConnected()) {
            throw new SshClientException("Shell closed on " + address() + " while waiting for " + awaited, null);
        }
        waitMillis(Math.min(left, QUIET_MILLIS));
    }

    private void waitMillis(long millis) throws SshClientException {
        try {
            received.wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SshClientException("Interrupted on " + address(), e);
        }
    }

    private static void sleep(long millis) throws SshClientException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SshClientException("Interrupted while connecting", e);
        }
    }

    private String address() {
        return hostAddress.getHostAddress() + ":" + port;
    }

    /**
     * Takes what the device prints and wakes the readers.
     */
    private class ReceivedOutput extends OutputStream {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            synchronized (received) {
                received.write(bytes, offset, length);
                lastReceivedMillis = System.currentTimeMillis();
                received.notifyAll();
            }
        }

        @Override
        public void close() {
            synchronized (received) {
                received.notifyAll();
            }
        }
    }
}
