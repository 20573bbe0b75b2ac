package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Content aggregator settings of a retrieval augmentor.
 */
@Getter
@Setter
public class ContentAggregatorConfig {
    private String type;
    private String separator;
    private Integer maxTokens;
    private Object implementation;
}
