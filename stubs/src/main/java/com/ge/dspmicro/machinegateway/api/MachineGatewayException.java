// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api;

public class MachineGatewayException extends Exception {
    private static final long serialVersionUID = 1L;
}
