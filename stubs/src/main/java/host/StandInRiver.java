// Stand-in for a platform river (the cloud sender): prints each payload with its properties and
// reports SUCCESSFUL on another thread to every status callback it is given; its route pongs.
package host;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Supplier;

public class StandInRiver implements IRiverSend, IValidateRoute {
    private final String name;
    private final Supplier<Object[]> callbacks;

    public StandInRiver(String name, Supplier<Object[]> callbacks) {
        this.name = name;
        this.callbacks = callbacks;
    }

    @Override
    public String getRiverName() {
        return name;
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return this;
    }

    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        UUID transferId = UUID.randomUUID();
        System.out.println("river " + name + " sends " + new Scanner(data, "UTF-8").useDelimiter("\\A").next()
                + " with " + properties);
        // Always reports SUCCESSFUL, whatever was sent; a platform river reports each transfer's
        // actual outcome.
        new Thread(() -> {
            Object[] targets = callbacks.get();
            for (int i = 0; targets != null && i < targets.length; i++) {
                ((IRiverStatusCallback) targets[i]).transferStatusChange(
                        new TransferStatus(transferId, TransferStatus.State.SUCCESSFUL));
            }
        }).start();
        return transferId;
    }

    @Override
    public void ping(IPingMessage pingMessage) {
        pingMessage.pong("RIVER", PongStatus.COMPLETED, "river " + name + " reached");
    }
}
