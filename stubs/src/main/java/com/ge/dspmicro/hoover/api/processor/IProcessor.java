// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.hoover.api.processor;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;

public interface IProcessor {
    // Processes the values and hands the result back through spillway.transferData.
    void processValues(String processType, List<ITransferable> values, ISpillway spillway);
}
