// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.river.api;

import java.util.UUID;

public class TransferStatus {
    public enum State {
        SUCCESSFUL, FAILED
    }

    private final UUID transferUuid;
    private final State state;

    public TransferStatus(UUID transferUuid, State state) {
        this.transferUuid = transferUuid;
        this.state = state;
    }

    public UUID getTransferUuid() {
        return transferUuid;
    }

    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        return "transfer " + transferUuid + " " + state;
    }
}
