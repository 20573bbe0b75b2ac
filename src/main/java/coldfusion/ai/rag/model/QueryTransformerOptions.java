package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Query transformer settings: the common query transformation fields plus the transformer type.
 */
@Getter
@Setter
public class QueryTransformerOptions extends BaseQueryTransformationConfig {
    private String type;
}
