package com.daldatix.ssh;

/**
 * The output of one command: the lines the device printed between the command and the next prompt, joined by "\n".
 */
public class CommandResult {
    private final String commandResponse;

    public CommandResult(String commandResponse) {
        this.commandResponse = commandResponse;
    }

    public String getCommandResponse() {
        return commandResponse;
    }
}
