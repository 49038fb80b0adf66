// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.validateroute.api;

// A hop's end-to-end route check: it answers the ping and hands it on.
public interface IValidateRoute {
    void ping(IPingMessage pingMessage);
}
