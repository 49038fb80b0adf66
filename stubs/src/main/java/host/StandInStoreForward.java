// Stand-in for a platform store-and-forward: queues what is added and forwards it on its own thread
// through its callback, printing the ForwardStatus; its route pongs and forwards the ping.
package host;

import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInStoreForward implements IStoreForward, IValidateRoute {
    private final String name;
    /**
     * Kept only in memory and lost on exit; the platform's store-and-forward persists data until
     * it is forwarded.
     */
    private final BlockingQueue<IPersistable> queue = new LinkedBlockingQueue<IPersistable>();
    private volatile IForwardCallback callback;

    public StandInStoreForward(String name) {
        this.name = name;
        Thread forwarder = new Thread(this::forwardQueued, "storeforward " + name);
        forwarder.setDaemon(true);
        forwarder.start();
    }

    private void forwardQueued() {
        while (true) {
            try {
                IPersistable data = queue.take();
                System.out.println("storeforward " + name + ": ForwardStatus " + callback.forward(data));
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                System.out.println("storeforward " + name + ": forward failed: " + e.getMessage());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setForwardCallback(IForwardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void add(IPersistable data) {
        queue.add(data);
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return this;
    }

    @Override
    public void ping(IPingMessage pingMessage) {
        pingMessage.pong("STOREFORWARD", PongStatus.COMPLETED, "storeforward " + name + " reached");
        callback.forward(pingMessage);
    }
}
