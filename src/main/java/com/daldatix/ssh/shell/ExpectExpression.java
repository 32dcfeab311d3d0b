package com.daldatix.ssh.shell;

/**
 * What to type when the shell shows a given text, while the shell changes mode.
 */
public interface ExpectExpression {

    /**
     * @param output shell output not yet answered (ANSI codes and carriage returns removed)
     */
    boolean matches(String output);

    /**
     * Sent as it is: a line needs its own "\n".
     */
    String getResponse();
}
