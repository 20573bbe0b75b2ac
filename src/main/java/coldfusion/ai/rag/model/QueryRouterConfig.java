package coldfusion.ai.rag.model;

import coldfusion.runtime.Array;
import lombok.Getter;
import lombok.Setter;

/**
 * Query router settings of a retrieval augmentor.
 */
@Getter
@Setter
public class QueryRouterConfig {
    private String type;
    private Array contentRetrievers;
    private Object routingModel;
    private Object implementation;
}
