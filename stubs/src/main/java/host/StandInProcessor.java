// Stand-in for a platform processor: hands the values back unchanged, with property processType.
package host;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.Collections;
import java.util.List;

public class StandInProcessor implements IProcessor {
    @Override
    public void processValues(String processType, List<ITransferable> values, ISpillway spillway) {
        spillway.transferData(values, Collections.singletonMap("processType", processType));
    }
}
