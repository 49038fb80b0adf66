// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

public interface IDataSubscriptionListener {
    UUID getId();

    void onDataUpdate(ISubscriptionMachineAdapter sender, List<PDataValue> values);

    void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId);

    void onDataError(ISubscriptionMachineAdapter sender);
}
