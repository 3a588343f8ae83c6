package com.jieli.lib.stream.beans;

/**
 * A state that the device reports: the command it belongs to and its parameters.
 */
public class StateInfo {
    private final String cmdNumber;
    private final String[] param;

    public StateInfo(String cmdNumber, String[] param) {
        this.cmdNumber = cmdNumber;
        this.param = param;
    }

    public String getCmdNumber() {
        return cmdNumber;
    }

    public String[] getParam() {
        return param;
    }
}
