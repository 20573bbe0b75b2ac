package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * Options of a simple RAG service. Every field is null unless the user set it;
 * the service applies its defaults for unset fields.
 */
@Getter
@Setter
public class SimpleRAGOptions {
    // splitting
    private Integer chunkSize;
    private Integer chunkOverlap;
    private String splitterType;
    private String regexPattern;
    private String[] separators;

    // loading
    private Boolean recursive;
    private Boolean parallel;
    private Integer maxThreads;
    private Struct metadata;

    // ingestion
    private Object vectorStore;
    private Object embeddingModel;
    private Integer batchSize;
    private Integer ingestionBatchSize;
    private Boolean continueOnError;
    private UDFMethod progressCallback;
    private UDFMethod documentTransformer;
    private UDFMethod segmentTransformer;

    // retrieval and chat
    private Integer maxResults;
    private Double minScore;
    private Map<String, Object> metadataFilter;
    private Struct chatMemory;
    private QueryCompressionOptions queryCompression;
    private String userId;
}
