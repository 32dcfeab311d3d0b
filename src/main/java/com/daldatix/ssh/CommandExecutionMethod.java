package com.daldatix.ssh;

/**
 * How a client runs commands on a device. Implementations compare by value, since client configurations holding
 * them are compared with equals.
 */
public interface CommandExecutionMethod {
}
