/* Stand-in for the ColdFusion server: monitoring record of one chat model call. */
package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LLMCallStat extends TimedStat {
    private final String provider;
    private final String model;
    private String callId;
    private int lineNo;
    private String aiserviceRequestId;
    private Integer maxTokens;
    private boolean streaming;
    private String promptText;
    private Integer promptTokens;
    private Integer completionTokens;
    private Integer totalTokens;
    private String finishReason;
    private String responseText;
    private String status;
    private String error;

    public LLMCallStat(String provider, String model) {
        this.provider = provider;
        this.model = model;
    }
}
