/* Stand-in for the ColdFusion server: monitoring record of one phase of a RAG pipeline. */
package coldfusion.monitor.ai;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RagPhaseSummary extends TimedStat {
    private final String phaseName;
    private String phaseId;
    private String status;
    private String error;
    private String errorType;
    private int errorCount;
    private List<String> errorSamples = new CopyOnWriteArrayList<>();
    private int docCount;
    private int segmentCountTotal;
    private int segmentCountFailed;
    private int tokenCount;
    private long totalBytes;
    private float avgScore;
    private String loaderType;
    private String sourcePath;
    private String splitterType;
    private Integer chunkSize;
    private Integer chunkOverlap;
    private String transformerType;
    private String routerType;
    private String routerModel;
    private String aggregatorType;
    private String embeddingModel;
    private String vectorStore;
    private String collection;
    private int topK;
    private int resultsCount;
    private String injectorType;

    public RagPhaseSummary(String phaseName) {
        this.phaseName = phaseName;
    }

    public void addErrorSample(String sample) {
        errorSamples.add(sample);
    }

    public void setErrorSamples(List<String> errorSamples) {
        this.errorSamples = new CopyOnWriteArrayList<>(errorSamples != null ? errorSamples : List.of());
    }
}
