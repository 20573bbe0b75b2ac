/* Stand-in for the ColdFusion server: monitoring record of one embedding call. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmbeddingCallStat extends TimedStat {
    private final String purpose;
    private String aiserviceRequestId;
    private int tokenCount;

    /** @param purpose what the embedding is for, e.g. "index" or "query" */
    public EmbeddingCallStat(String purpose) {
        this.purpose = purpose;
    }
}
