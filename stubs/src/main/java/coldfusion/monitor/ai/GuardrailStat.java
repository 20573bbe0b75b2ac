/* Stand-in for the ColdFusion server: monitoring record of one guardrail execution. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GuardrailStat extends TimedStat {
    private final String guardrailName;
    private final String guardrailType;
    private String guardrailId;
    private boolean passed;
    private String failureReason;

    /** @param guardrailType "input" or "output" */
    public GuardrailStat(String guardrailName, String guardrailType) {
        this.guardrailName = guardrailName;
        this.guardrailType = guardrailType;
    }
}
