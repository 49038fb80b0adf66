/*
 * Connects a machine adapter's data subscription to a spillway. Each batch of values from
 * onDataUpdate is copied into a list of ITransferable and passed to the spillway's
 * processAndTransferData on the same call. A random UUID made per instance is returned as the
 * listener's id. The delete and error callbacks do nothing.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpillwayDataSubscriptionListener implements IDataSubscriptionListener {

    private static Logger _logger = LoggerFactory.getLogger(SpillwayDataSubscriptionListener.class);
    private static HooverResources _resources = HooverResources.getInstance();
    /**
     * Made once per listener and kept for its lifetime, so getId returns the same value on every
     * call.
     */
    private UUID uid = UUID.randomUUID();

    private ISpillway spillway;

    public SpillwayDataSubscriptionListener(ISpillway spillway) {
        this.spillway = spillway;
    }

    @Override
    public UUID getId() {
        return uid;
    }

    @Override
    public void onDataUpdate(ISubscriptionMachineAdapter sender, List<PDataValue> values) {
        // A null batch, or a listener built without a spillway, is dropped without logging.
        if (values == null) {
            return;
        }

        if (spillway == null) {
            return;
        }

        // The copy is needed because a List<PDataValue> cannot be passed where a
        // List<ITransferable> is expected under Java generics, even though each PDataValue is
        // added as one.
        List<ITransferable> data = new ArrayList<ITransferable>();

        for (int i = 0; i < values.size(); i++) {
            data.add(values.get(i));
        }

        if ( _logger.isDebugEnabled() ) {
        	_logger.debug( _resources.getString( "SpillwayDataSubscriptionListener.start_processing", values.size()));
        }

        spillway.processAndTransferData(data);

    }

    /**
     * Deleting a subscription needs no cleanup here, since the listener keeps no per-subscription
     * state.
     */
    @Override
    public void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId) {
    }

    @Override
    public void onDataError(ISubscriptionMachineAdapter sender) {
    }

}
