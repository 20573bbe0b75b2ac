package coldfusion.ai.rag.model;

import coldfusion.ai.data.loader.config.URLRequestOptions;
import coldfusion.runtime.Struct;
import lombok.Getter;
import lombok.Setter;

/**
 * Type-level document loader settings: which loader ("filesystem" or "url"), which parser
 * ("auto" selects one per file) and their options.
 */
@Getter
@Setter
public class DocumentLoaderConfig {
    private String sourceType = "filesystem";
    private String parserType = "auto";
    private Struct parserConfigs;
    private URLRequestOptions requestOptions;
}
