// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.util.HashMap;
import java.util.Map;

// An end-to-end ping that travels as a data value; each hop answers it with a pong, printed here.
public class E2EPingMessage extends PDataValue implements IPingMessage {
    public static final String PARAM_SPILLWAY = "spillway";

    public enum DATA_HOP {
        SPILLWAY_PRE_PROCESSOR, SPILLWAY_POST_PROCESSOR
    }

    private final Map<String, Object> params = new HashMap<String, Object>();

    public E2EPingMessage(String spillway) {
        super("ping", spillway);
        params.put(PARAM_SPILLWAY, spillway);
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public void pong(String hop, PongStatus status, String message) {
        System.out.println("pong " + hop + " " + status + ": " + message);
    }
}
