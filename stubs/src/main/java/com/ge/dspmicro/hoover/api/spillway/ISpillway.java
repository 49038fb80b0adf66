// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.Map;

public interface ISpillway {
    void processAndTransferData(List<ITransferable> values);

    void transferData(List<ITransferable> values, Map<String, String> properties);
}
