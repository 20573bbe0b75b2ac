package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * Content retriever settings: the vector store (client or config Struct) and the search limits.
 */
@Getter
@Setter
public class ContentRetrieverConfig {
    private Object vectorStore;
    private Integer maxResults;
    private Double minScore;
    private Map<String, Object> metadataFilter;
    private String description;
}
