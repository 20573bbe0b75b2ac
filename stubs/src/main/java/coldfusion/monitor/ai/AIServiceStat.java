/* Stand-in for the ColdFusion server: monitoring record of one AI service invocation. */
package coldfusion.monitor.ai;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AIServiceStat extends TimedStat {
    private final String operation;
    private final String templatePath;
    private final int lineNo;
    private String aiserviceRequestId;
    private boolean retrieverConfigured;
    private boolean streaming;
    private String status;
    private String error;
    private String errorType;
    private String userMessage;
    private String assistantResponse;
    private final List<RagPipelineSummary> ragPipelineSummaryList = new CopyOnWriteArrayList<>();
    private final List<ToolExecutionStat> toolExecutionList = new CopyOnWriteArrayList<>();
    private final List<GuardrailStat> guardrailList = new CopyOnWriteArrayList<>();

    public AIServiceStat(String operation, String templatePath, int lineNo) {
        this.operation = operation;
        this.templatePath = templatePath;
        this.lineNo = lineNo;
    }

    public void addRagPipelineSummary(RagPipelineSummary summary) {
        ragPipelineSummaryList.add(summary);
    }

    public void addToolExecution(ToolExecutionStat stat) {
        toolExecutionList.add(stat);
    }

    public void addGuardrail(GuardrailStat stat) {
        guardrailList.add(stat);
    }

    public boolean isIngestOperation() {
        return "ingest".equalsIgnoreCase(operation);
    }

    /** Earliest start of this stat and its RAG pipelines (0 when none is known). */
    public long resolveTimingWindowStart() {
        long start = getStartTime() > 0 ? getStartTime() : Long.MAX_VALUE;
        for (RagPipelineSummary summary : ragPipelineSummaryList) {
            if (summary.getStartTime() > 0) {
                start = Math.min(start, summary.getStartTime());
            }
        }
        return start == Long.MAX_VALUE ? 0L : start;
    }

    /** Latest end of this stat and its RAG pipelines (0 when none is known). */
    public long resolveTimingWindowEnd() {
        long end = getEndTime();
        for (RagPipelineSummary summary : ragPipelineSummaryList) {
            end = Math.max(end, summary.getEndTime());
        }
        return end;
    }
}
