package com.daldatix.ssh;

/**
 * The protocol used to copy files from a device.
 */
public enum FileTransferProtocol {
}
