// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.validateroute.api;

import java.util.Map;

public interface IPingMessage {
    Map<String, Object> getParams();

    void pong(String hop, PongMessage.PongStatus status, String message);
}
