package com.daldatix.ssh;

/**
 * Commands are typed into an interactive shell on a PTY, one line each, and their output ends at the next prompt.
 */
public class DefaultExecutionMethod implements CommandExecutionMethod {

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
