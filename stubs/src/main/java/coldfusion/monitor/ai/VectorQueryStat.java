/* Stand-in for the ColdFusion server: monitoring record of one vector store operation. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VectorQueryStat extends TimedStat {
    private final String operation;
    private String aiserviceRequestId;

    /** @param operation the vector store operation, e.g. "add", "addAll", "search" */
    public VectorQueryStat(String operation) {
        this.operation = operation;
    }
}
