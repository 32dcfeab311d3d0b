package com.daldatix.ssh;

import com.daldatix.ssh.shell.ExpectExpression;
import com.daldatix.ssh.utils.SshShellConfig;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A shell client whose prompt (mode) can be changed, for example into a privileged mode.
 */
public interface PromptChangeableSshClient extends SshClient {

    /**
     * Brings the shell into the privileged mode of the configuration.
     *
     * @return the value (1 to 4) of a {@link com.daldatix.ssh.utils.ShellPreparationResult}
     */
    int applyShellConfiguration(SshShellConfig shellConfig);

    /**
     * The prompt the shell showed last.
     */
    String getLastSeenPrompt();

    /**
     * Sends the command, answers the output with the first expression that matches it, until the last output line
     * matches the new prompt; that line becomes the last seen prompt.
     *
     * @throws SshClientException when the new prompt does not come within the timeout
     */
    void changeShell(String command, List<ExpectExpression> expectExpressions, long timeoutMillis, Pattern newPrompt)
            throws SshClientException;
}
